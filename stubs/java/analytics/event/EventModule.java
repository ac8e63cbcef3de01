/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package analytics.event;

public class EventModule implements EventListener {
    public static boolean ready;
    public static int state = -1;
    public static final Object payloadLock = new Object();
    public static Object pendingPayload;
    public static final Object sendLock = new Object();
    public static boolean sending;
    public String label;

    @Override
    public void onEvent(int eventType, Object payload) {
        if (eventType == 203) {
            synchronized (sendLock) {
                sending = false;
            }
        }
    }
}
