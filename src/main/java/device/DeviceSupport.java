/*
 * Static helpers and shared state for the device package: Bluetooth permission checks, a
 * main-looper Handler created on first use, and the latest firmware version and download URL,
 * which the changelog task writes and CrimsonDevice reads.
 */
package device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public abstract class DeviceSupport {
    public static final String[] requiredPermissions = {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION"};
    public static final String[] scanPermissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    public static String latestVersion;
    public static String firmwareUrl;
    public static Handler mainHandler;

    /**
     * On API 31 and later it checks the two scan permissions, otherwise the three legacy ones, and
     * returns false at the first one not granted. The loop bounds 2 and 3 are the array lengths
     * written out, so adding a permission means changing the bound too.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        int i = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            while (true) {
                String[] strArr = scanPermissions;
                if (i >= 2) {
                    return true;
                }
                if (context.checkSelfPermission(strArr[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                i++;
            }
        } else {
            while (true) {
                String[] strArr2 = requiredPermissions;
                if (i >= 3) {
                    return true;
                }
                if (context.checkSelfPermission(strArr2[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                i++;
            }
        }
    }

    /**
     * Always posts, even from the main thread, so the runnable runs on a later loop pass rather
     * than inline.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
