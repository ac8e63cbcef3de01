/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package callback;

public interface EventHandler {
    void handleEvent(int type, Object data);
}
