/* Stand-in for the analytics SDK (a service not rebuilt here): only the members the app code uses; reaches no host, nothing starts it. */
package analytics.event;

/** Receives the events dispatched for its category. */
public interface EventListener {
    void onEvent(int eventType, Object payload);
}
