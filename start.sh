#!/usr/bin/env bash
# Starts the app under Robolectric (see README). Arguments are -D settings.
set -euo pipefail
cd "$(dirname "$0")"
out="${BUILD_DIR:-$PWD/target}"
mvn -q -B test-compile dependency:build-classpath -DbuildDir="$out" -Dmdep.outputFile="$out/cp.txt" -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/host/servers/hosts "$@" \
    -cp "$out/test-classes:$out/classes:$(cat "$out/cp.txt")" launcher.AppHost
