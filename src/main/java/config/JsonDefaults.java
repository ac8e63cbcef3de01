/*
 * One shared DEFAULT instance holds Gson's default excluder and empty mutable collections. copyOf
 * returns a new ArrayList, so a caller can change its copy without touching the shared lists.
 */
package config;

import com.google.gson.internal.Excluder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Gson's builder defaults (excluder, instance creators, factories, reflection filters). */
public final class JsonDefaults {
    public static final JsonDefaults DEFAULT = new JsonDefaults();
    public final Excluder excluder = Excluder.DEFAULT;
    public final Map instanceCreators = new HashMap<>();
    public final List factories = new ArrayList<>();
    public final List hierarchyFactories = new ArrayList<>();
    public final List reflectionFilters = new ArrayList<>();

    public static List copyOf(List list) {
        return new ArrayList<>(list);
    }
}
