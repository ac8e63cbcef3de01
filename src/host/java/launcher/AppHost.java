package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.calrovo.musicbrain.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The host's part of a start (there is no phone): Robolectric plays Android. Grants the permissions
 * the app asks for, turns Bluetooth on, declares the BLE and MIDI features, builds MainActivity
 * through its lifecycle, starts the stand-ins named by settings, prints the WebSocket port and the
 * loaded URL, and keeps the main looper running until {@code app.duration} seconds pass (0: until
 * the process is stopped).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {})
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        startStandIns();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        pump(200);
        System.out.println("WebSocket port: " + activity.eegRecorder.config.port);
        System.out.println("URL: " + shadowOf(activity.webContainer.webView).getLastLoadedUrl());
        System.out.flush();
        long seconds = Long.getLong("app.duration", 0L);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            pump(10);
        }
        controller.pause().stop().destroy();
    }

    /** Lets real time pass on the paused main looper, so posted and delayed work runs. */
    static void pump(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void startStandIns() {
    }
}
