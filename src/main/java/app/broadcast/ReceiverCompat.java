/*
 * Lets callers register a broadcast receiver or start a foreground service with one set of
 * arguments on any platform level. From Android 13 the flags go straight to the platform. On older
 * releases, a not-exported request with no permission is turned into a registration guarded by a
 * permission named after the package. Any other flags are cut down to the instant-apps visibility
 * bit before registration.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;
import util.ErrorLogger;

public abstract class ReceiverCompat {

    /**
     * Returns whatever component the platform's startForegroundService reports for the intent.
     */
    public static ComponentName startForegroundCompat(@NonNull Context context, @NonNull Intent intent) {
        return context.startForegroundService(intent);
    }

    public static Intent registerReceiverCompat(   @NonNull Context context, @Nullable BroadcastReceiver receiver,  @NonNull IntentFilter filter,
     @Nullable String broadcastPermission,   @Nullable Handler scheduler,   int flags ){
        // From Android 13 the platform takes the export flags itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
        }
        // A non-exported receiver without its own permission is guarded by the app's dynamic receiver permission
        if((flags & Context.RECEIVER_NOT_EXPORTED)!=0 && broadcastPermission==null){
            // The name is the package name plus a fixed suffix, e.g. package "com.example" gives
            // "com.example.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION".
            String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // Throws a RuntimeException when the app does not hold that permission, so
            // registration never goes ahead unguarded.
            if(ContextCompat.checkSelfPermission(context,permission)!=PackageManager.PERMISSION_GRANTED){
                throw new RuntimeException(ErrorLogger.concat("Permission ",permission," is required by your application to receive broadcasts, please add it to your manifest"));
            }
            // Registers without flags, so delivery to the receiver depends only on senders holding
            // the permission.
            return context.registerReceiver(receiver, filter, permission, scheduler);

        }
        // The exported and not-exported bits are masked off, e.g. RECEIVER_EXPORTED |
        // RECEIVER_VISIBLE_TO_INSTANT_APPS reaches the platform as just the instant-apps bit.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);

    }
}
