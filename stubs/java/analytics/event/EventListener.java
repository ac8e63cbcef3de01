/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

/** Receives the events dispatched for its category. */
public interface EventListener {
    void onEvent(int eventType, Object payload);
}
