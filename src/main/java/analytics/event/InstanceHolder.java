/*
 * Creates the single shared EventModule once, with an empty label; dispatched events use it as
 * their listener.
 */
package analytics.event;

public abstract class InstanceHolder {
    public static final EventModule instance;

    static {
        EventModule module = new EventModule();
        module.label = "";
        instance = module;
    }
}
