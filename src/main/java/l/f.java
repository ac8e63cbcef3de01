package l;

/** Linked map in insertion order (AndroidX SafeIterableMap): i = size, f = first entry, g = last entry. */
public class f {
    public int i;
    public c_2 f;
    public c_2 g;

    /** The entry for key, or null. */
    public c_2 f(Object key) {
        c_2 entry = this.f;
        while (entry != null && !entry.f.equals(key)) {
            entry = entry.h;
        }
        return entry;
    }
}
