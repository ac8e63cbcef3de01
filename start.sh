#!/usr/bin/env bash
# Starts the app under Robolectric (see README). Arguments are -D settings.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/host/servers/hosts "$@" \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" launcher.AppHost
