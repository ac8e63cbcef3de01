/*
 * Starts MainActivity with all requested permissions granted and checks the page its WebView
 * loaded. That page must carry, as the wsPort query value, the port the WebSocket server listens
 * on, and a socket must be able to connect to that port.
 */
package com.calrovo.musicbrain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageWithTheListeningServerPort() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the pending main-looper work so the startup load has happened before the last
        // loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        int port = activity.eegRecorder.config.port;
        assertEquals("https://app.example/?orgCode=DEMO&wsPort=" + port,
                shadowOf(activity.webContainer.webView).getLastLoadedUrl());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertEquals(true, socket.isConnected());
        }
        controller.pause().stop().destroy();
    }
}
