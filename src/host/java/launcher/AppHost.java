/*
 * Runs MainActivity inside Robolectric from a plain main method: main runs the single test method
 * run through JUnit, and run prepares the simulated device, drives the activity's lifecycle and
 * keeps its main looper turning for a set time. Setup follows a fixed order: permissions,
 * features, Bluetooth, network and preferences are all in place before the activity is built. pump
 * is the only way time moves forward, and it both sleeps and idles the paused looper. Preferences
 * are copied in from the state folder before the start and back out after teardown, so they carry
 * over between runs.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.annotation.GraphicsMode;
import standin.DrumStandIn;
import standin.HeadsetStandIn;
import standin.ShadowMidiDevice;
import standin.ShadowMidiManager;
import standin.ShadowMidiOutputPort;
import standin.servers.ServiceStandIn;

/**
 * The host's part of a start (there is no phone): Robolectric plays Android. Grants the permissions
 * the app asks for, turns Bluetooth on, declares the BLE and MIDI features, builds MainActivity
 * through its lifecycle, starts the stand-ins named by settings, prints the WebSocket port and the
 * loaded URL, and keeps the main looper running until {@code app.duration} seconds pass (0: until
 * the process is stopped). {@code app.offline}: seconds the network is down from the start;
 * {@code app.screenshot}: a PNG file the screen is drawn into once started (again at the end);
 * {@code app.state}: a folder that keeps the app's preferences from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMidiManager.class, ShadowMidiDevice.class, ShadowMidiOutputPort.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        // Request.method limits the run to run(), and the Robolectric runner named on the class
        // supplies the Android environment and the MIDI shadows.
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        // Exit code 1 on any failure lets a calling script tell a crashed start from a normal end.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Grants exactly the permissions the app's manifest requests, so the app's permission
        // checks pass without prompts.
        String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be given back later; offlineUntil is set even when app.offline
        // is 0, and then the first loop pass just restores this same value.
        NetworkInfo online = cm.getActiveNetworkInfo();
        long offlineUntil = System.currentTimeMillis() + Long.getLong("app.offline", 0L) * 1000;
        // With app.offline=5, the network reads as down until the wait loop sees that 5000 ms have
        // passed; the restore happens only inside that loop.
        if (Long.getLong("app.offline", 0L) > 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        copyPrefs(new File(System.getProperty("app.state", "")), new File(app.getDataDir(), "shared_prefs"));
        // A fixed ANDROID_ID, so code that reads the device id sees the same value on every start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        startStandIns();
        // setup() drives create, start, postCreate, resume and visible, so the activity is on
        // screen before the first pump.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 200 ms of real and looper time lets work posted during startup run before the screenshot
        // and the printed values.
        pump(200);
        screenshot(activity);
        // Reads the port and the last URL straight from the activity's fields; the flush makes
        // both lines reach a parent process reading stdout at once.
        System.out.println("WebSocket port: " + activity.eegRecorder.config.port);
        System.out.println("URL: " + shadowOf(activity.webContainer.webView).getLastLoadedUrl());
        System.out.flush();
        long seconds = Long.getLong("app.duration", 0L);
        // An app.duration of 0 or less gives an end that never comes, so only stopping the process
        // ends the loop.
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            if (offlineUntil > 0 && System.currentTimeMillis() >= offlineUntil) {
                shadowOf(cm).setActiveNetworkInfo(online);
                offlineUntil = 0;
            }
            // 10 ms steps keep the looper close to wall-clock time and bound how late the network
            // restore can come.
            pump(10);
        }
        screenshot(activity);
        // Teardown runs before the preferences are copied out, and pump(100) lets work posted
        // during teardown finish first.
        controller.pause().stop().destroy();
        pump(100);
        copyPrefs(new File(app.getDataDir(), "shared_prefs"), new File(System.getProperty("app.state", "")));
        // Stops the service servers only when startStandIns started them, keyed on the same
        // property.
        if (Boolean.getBoolean("standin.servers")) {
            ServiceStandIn.stop();
        }
    }

    /** Lets real time pass on the paused main looper, so posted and delayed work runs. */
    static void pump(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // Sleeping first and then idling for the same span moves the looper's clock forward in
        // step with the time that really passed, so delayed messages fire near their real due
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The MIDI shadow is always registered; the others start only when their property is set:
    // standin.servers must be "true", while headset.data and drum.midi only need to exist.
    static void startStandIns() throws Exception {
        ShadowMidiManager.register();
        if (Boolean.getBoolean("standin.servers")) {
            ServiceStandIn.start();
        }
        if (System.getProperty("headset.data") != null) {
            HeadsetStandIn.start();
        }
        if (System.getProperty("drum.midi") != null) {
            DrumStandIn.start();
        }
    }

    // Copies the top-level entries of one folder into another, replacing same-named files; it does
    // nothing unless app.state is set and the source folder can be listed, and it creates the
    // target first.
    static void copyPrefs(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (System.getProperty("app.state") == null || files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Draws the decor view at its current size into an ARGB_8888 bitmap and writes it as PNG to
    // app.screenshot, overwriting the earlier file; with no property set, nothing is drawn.
    static void screenshot(MainActivity activity) throws Exception {
        String file = System.getProperty("app.screenshot");
        if (file == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
