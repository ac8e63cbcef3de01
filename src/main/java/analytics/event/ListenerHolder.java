/*
 * Creates the shared SessionListener and adds it to ViewStateInfo's listener list, creating the
 * list if needed. The contains check keeps it from being added twice.
 */
package analytics.event;

import java.util.ArrayList;

public abstract class ListenerHolder {
    public static final SessionListener listener;

    static {
        SessionListener sessionListener = new SessionListener();
        ViewStateInfo viewState = ViewStateInfo.getInstance();
        if (viewState.listeners == null) {
            viewState.listeners = new ArrayList();
        }
        if (!((ArrayList) viewState.listeners).contains(sessionListener)) {
            ((ArrayList) viewState.listeners).add(sessionListener);
        }
        listener = sessionListener;
    }
}
