package state;

/** Linked map in insertion order (AndroidX SafeIterableMap's internals as StateRegistry reaches them). */
public class SafeIterableMap {
    public int size;
    public Entry start;
    public Entry end;

    /** The entry for key, or null. */
    public Entry get(Object key) {
        Entry entry = this.start;
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    public static class Entry {
        public final Object key;
        public final Object value;
        public Entry next;
        public Entry previous;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
