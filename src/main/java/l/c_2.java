package l;

/** Map entry of l.f: f = key, g = value, h = next, i = previous. */
public class c_2 {
    public final Object f;
    public final Object g;
    public c_2 h;
    public c_2 i;

    public c_2(Object key, Object value) {
        this.f = key;
        this.g = value;
    }
}
