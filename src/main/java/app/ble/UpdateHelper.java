/*
 * Holds static helpers and abstract callbacks that have little to do with one another, which
 * subclasses share. Trace detection caches a reflected method in static fields. Device addresses
 * go through one cached preferences instance, encrypted where possible, with a plain private file
 * as fallback. The update flow checks install permission, starts the package installer through a
 * FileProvider URI, and falls back to several dialogs; the static forceUpdate flag decides whether
 * each dialog can be dismissed. The rest are pure utilities: a Poly1305 MAC with its little-endian
 * byte helpers, RecyclerView scroll estimates, theme colour and drawable lookup, hex conversion
 * and a simple JSON GET.
 */
package app.ble;

import com.google.android.material.shape.RoundedCornerTreatment;
import drag.DragConfig;
import drag.DragState;

import com.google.android.material.shape.CutCornerTreatment;

import util.ErrorLogger;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.CornerTreatment;

import app.solver.CryptoSupport;

import security.EncryptedPrefsBuilder;

import prefs.PrefsFactory;

import com.google.android.material.elevation.ElevationOverlayProvider;

import androidx.core.content.ContextCompat;


import analytics.event.ViewStateInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import security.MasterKey;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calrovo.musicbrain.MainActivity;
import com.calrovo.musicbrain.update.ManualDownloadClickListener;
import com.calrovo.musicbrain.update.InstallClickListener;
import com.calrovo.musicbrain.update.DownloadClickListener;
import com.calrovo.musicbrain.update.LinkClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public abstract class UpdateHelper {

    /**
     * Reflected hidden Trace.isTagEnabled, resolved lazily by isTraceEnabled; null means it has
     * not been resolved yet. It is a static field with no synchronization, so two threads may both
     * resolve it, which yields the same result.
     */
    public static Method isTagEnabledMethod;
    /**
     * Value of Trace.TRACE_TAG_APP, read once together with isTagEnabledMethod and passed to every
     * reflective call.
     */
    public static long traceTagApp;

    // Uses Trace.isEnabled() when available, otherwise the hidden Trace.isTagEnabled via reflection.
    public static boolean isTraceEnabled(){
        boolean isTrace ;

        // Platforms that lack Trace.isEnabled throw a linkage error here, which is swallowed so
        // control falls through to the reflective path below. Once the method is cached, this
        // branch is skipped.
        try {
            if (isTagEnabledMethod == null)
                return Trace.isEnabled();
        } catch (NoSuchMethodError |NoClassDefFoundError ignore){
        }
        try {
            if (isTagEnabledMethod == null) {
                Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = traceTagAppField.getLong(null);
                Class<?>[] paramTypes= new Class[] { long.class };
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled" , paramTypes);
            }
            // Static method, so the receiver is null; the Boolean result is unboxed.
            isTrace = (Boolean)isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // InvocationTargetException means the hidden method itself threw, so its cause is
            // rethrown unchecked. Any other reflection failure, such as a missing field or method
            // or denied access, just reports tracing as off.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                throw new RuntimeException(cause);
            }
            isTrace = false;
        }

        return  isTrace;
    }

    public static boolean isLargeFontScale(Context context) {
        // The threshold is inclusive: a fontScale of 1.3 returns true and 1.15 returns false.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Default hooks that subclasses may override; each returns 0 or does nothing.
     */
    public int getScrollOffset() {
        return 0;
    }

    public int getChildOrder(View child) {
        return 0;
    }

    public void onViewCaptured(View view, int activePointerId) {

    }

    /**
     * Does nothing unless an overlay provider exists and the theme enables elevation overlays. It
     * sums the elevation of every View ancestor, for example parents at 2 and 4 give 6, and
     * rebuilds the z map only when that sum differs from the stored offset, so repeated calls with
     * an unchanged hierarchy cost only the walk.
     */
    public static void syncElevation(View capturedChild, DragState state) {
        ElevationOverlayProvider overlayProvider = state.config.elevationOverlayProvider;
        if (overlayProvider == null || !overlayProvider.isThemeElevationOverlayEnabled()) return;

        float accumulated = 0f;
        ViewParent p = capturedChild.getParent();
        // The walk stops at the first parent that is not a View, which is the top of the view
        // hierarchy.
        while (p instanceof View) {
            accumulated += ((View) p).getElevation();
            p = p.getParent();
        }

        DragConfig cfg = state.config;
        if (cfg.parentElevationOffset != accumulated) {
            cfg.parentElevationOffset = accumulated;
            state.rebuildZMap();
        }
    }

    public abstract void onViewDragStateChanged(int state);

    public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

    public abstract void onViewPositionChanged(@NonNull View changedView,int left, int top);

    public abstract void onError(@NonNull Throwable e);

    public abstract void onStateChanged(@NonNull ViewStateInfo stateInfo);

    // ===================== 设备地址管理 =====================

    public static volatile SharedPreferences prefs;

    // 获取加密的SharedPreferences
    public static synchronized SharedPreferences getSecurePrefs(Context context) {
        // The first result is cached for the life of the process, whether encrypted or fallback.
        // Later calls return it whatever context they pass, and synchronized keeps concurrent
        // first calls from building two instances.
        if (prefs != null) return prefs;

        try {

            EncryptedPrefsBuilder builder = new EncryptedPrefsBuilder(context.getApplicationContext());
            if (CryptoSupport.schemeOrdinal(1) != 0) {
                throw new IllegalArgumentException("Unsupported scheme: ".concat("AES256_GCM"));
            }
            // The key scheme may only be set on a builder that has no KeyGenParameterSpec, so this
            // check runs before keyScheme is assigned.
            if ((KeyGenParameterSpec) builder.keyGenParameterSpec != null) {
                throw new IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec");
            }
            builder.keyScheme = 1;
            MasterKey masterKey = builder.build();

            // The application context is used so that the cached static instance never holds on to
            // an Activity.
            prefs = PrefsFactory.create(
                    context.getApplicationContext(),
                    masterKey
            );
        } catch (Throwable e) {
            // Any Throwable, keystore errors included, drops to a plain private SharedPreferences
            // file, and that fallback is cached as well.
            Log.w("DevicePrefs", "EncryptedSharedPreferences unavailable, fallback: " + e.getMessage());
            prefs = context.getApplicationContext().getSharedPreferences("psycho_prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    // 保存地址
    public static void saveAddress(Context context, String key, String address, String label) {
        // A null context, or a null or empty address, is ignored silently; apply() commits the
        // write asynchronously.
        if (context == null || address == null || address.isEmpty()) return;
        try {
            getSecurePrefs(context).edit().putString(key, address).apply();
        } catch (Throwable e) {
            ErrorLogger.logError(e, ErrorLogger.concat("Save ", label, " address failed: "), "DevicePrefs");
        }
    }

    // 加载地址
    public static String loadAddress(Context context, String key, String label) {
        if (context == null) return null;
        try {
            String addr = getSecurePrefs(context).getString(key, null);
            // An empty stored string is treated the same as a missing key, and both return null.
            return (addr != null && !addr.isEmpty()) ? addr : null;
        } catch (Throwable e) {
            ErrorLogger.logError(e, ErrorLogger.concat("Load ", label, " address failed: "), "DevicePrefs");
            return null;
        }
    }

    /**
     * Read by every dialog below. When true, dialogs cannot be cancelled, and the install and
     * manual-download dialogs drop their dismiss-only negative button.
     */
    public static boolean forceUpdate;

    /**
     * 安装 APK
     *
     * @param activity MainActivity
     * @param apk      已下载的 APK 文件
     * @param browserUrl 手动下载链接
     */
    public static void installApk(MainActivity activity, File apk , String browserUrl) {
        PackageManager pm = activity.getPackageManager();
        // Without permission to request package installs, the dialog is shown and the method
        // returns. The null-apk check comes after this branch, so a null apk still gets the
        // permission dialog.
        if (!pm.canRequestPackageInstalls()) {
            String dialogTitle, dialogMessage;
            dialogTitle = "需要安装权限";
            dialogMessage = "请允许本应用安装更新包。";
            // The listeners here get variant 0; showInstallPermissionDialog builds the same
            // listener types with 1.
            AlertDialog.Builder installPermissionDialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton("去设置", new InstallClickListener(activity, apk , browserUrl , 0))
                    .setNegativeButton("手动下载",new ManualDownloadClickListener(activity, browserUrl,0));

            if(forceUpdate){
                installPermissionDialogBuilder.setCancelable( false );
            }else {
                installPermissionDialogBuilder.setCancelable( true );
            }
            installPermissionDialogBuilder.show();
            return;
        }
        // With permission granted but no file, nothing happens.
        if (apk == null ) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider". getUriForFile throws for files outside its configured paths, and
            // the catch below handles that.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, apk);
            // The installer runs in another app, so it needs a read grant on the content URI to
            // open the APK.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (Throwable e) {
            Log.e("UpdateChecker", "安装 APK 失败" , e);
            // Any failure to build or start the intent falls back to the manual-download dialog,
            // with "安装失败" as its prefix.
            showManualDownloadDialog( activity , browserUrl , "安装失败");
        }
    }

    /**
     * Small argument checks; poly1305Mac uses checkArgument to validate the key length.
     */
    public static void requireNonNull ( String message, Object object ) {
        if ( object == null ) {
            throw new NullPointerException ( message );
        }
    }

    public static void requireNonNegative ( int bytesLength ) {
        if ( bytesLength < 0 ) {
            throw new IllegalArgumentException ();
        }
    }

    public static void checkArgument ( String errorMessage, boolean expression ) {
        if ( ! expression ) {
            throw new IllegalArgumentException ( errorMessage );
        }
    }

    /** Writes the low 32 bits of value in little-endian order. */
    public static void writeLittleEndianInt ( byte[] output, long value, int offset ) {

        // Only the low 32 bits are written and higher bits are ignored. For example, 0x01020304
        // gives bytes 04 03 02 01. The caller must leave four bytes free from offset.
        for ( int index = 0; index < 4; index ++ ) {
            output[ offset + index ] =  ( byte ) ( value & 0xFF );
            value >>= 8;
        }

    }

    public static long readUnsignedInt ( byte[] value, int offset ) {
        // Little-endian unsigned 32-bit read

        int integer1 =
                ( value[ offset ] & 0xFF )
                        | ( value[ 1 + offset ] & 0xFF ) << 8
                        | ( value[ 2 + offset ] & 0xFF ) << 16;

        int integer2 = ( value[ 3 + offset ] & 0xFF ) << 24;

        // Masking to 32 bits yields the unsigned value, so bytes FF FF FF FF read as 4294967295
        // rather than -1.
        return ( ( ( long ) ( integer1 | integer2 ) ) & 0xFF_FF_FF_FFL );
    }

    /** Computes the Poly1305 tag of a message under a 32-byte key. */
    public static byte[] poly1305Mac ( byte[] key, byte[] message ) {
        // Only the key length is checked. An empty message skips the loop, leaves h at zero, and
        // so returns key bytes 16..31 as the tag.
        checkArgument ( "The key length in bytes must be 32.", key.length == 32 );

        // Clamp r and split it into 26-bit limbs.
        long r0 = readUnsignedInt ( key, 0 ) & 0x3_FF_FF_FFL;
        // Overlapping reads pick out consecutive 26-bit limbs: offset 3 starts at bit 24, and
        // shifting by 2 lands on bit 26; offset 6 shifted by 4 gives bit 52, and so on. The masks
        // also clear the bits Poly1305 clamping requires.
        long r1 = ( readUnsignedInt ( key, 3 ) >> 2 ) & 0x3_FF_FF_03L;
        long r2 = ( readUnsignedInt ( key, 6 ) >> 4 ) & 0x3_FF_C0_FFL;
        long r3 = ( readUnsignedInt ( key, 9 ) >> 6 ) & 0x3_F0_3F_FFL;
        long r4 = ( readUnsignedInt ( key, 12 ) >> 8 ) & 0x0_0F_FF_FFL;

        // more efficiently for the multiplication, to reduce through 2**130
        long rr1 = r1 * 5;
        // Because 2^130 ≡ 5 mod (2^130 − 5), products that would land at or above 2^130 fold back
        // as the limb times 5, precomputed here.
        long rr2 = r2 * 5;
        long rr3 = r3 * 5;
        long rr4 = r4 * 5;

        long h0, h1, h2, h3, h4;
        long c0, c1, c2, c3, c4;

        int offsetSrc = 0;

        // Sixteen message bytes plus one byte for the padding 1.
        byte[] currentBlock = new byte[ 17 ];

        h0 = h1 = h2 = h3 = h4 = 0L;

        while ( offsetSrc < message.length ) {
            int blockLength = Math.min ( 16, message.length - offsetSrc );

            System.arraycopy ( message, offsetSrc, currentBlock, 0, blockLength );

            // Appends the Poly1305 "1" byte right after the data. For a full block it sits at
            // index 16, which is bit 128, and reaches h4 as bit 24 (128 − 104).
            currentBlock[ blockLength ] = 1;

            if ( blockLength != 16 ) {
                // Only a short final block needs this. Zeroing after the pad keeps bytes left from
                // the previous block out of the sum; for example, a 5-byte tail is data in 0..4, 1
                // at index 5, and zeros from 6 to 16.
                Arrays.fill ( currentBlock, blockLength + 1, 17, ( byte ) 0 );
            }

            // h += block
            h0 += readUnsignedInt ( currentBlock, 0 ) & 0x3_FF_FF_FF;
            h1 += ( readUnsignedInt ( currentBlock, 3 ) >> 2 ) & 0x3_FF_FF_FF;
            h2 += ( readUnsignedInt ( currentBlock, 6 ) >> 4) & 0x3_FF_FF_FF;
            h3 += ( readUnsignedInt ( currentBlock, 9 ) >> 6 ) & 0x3_FF_FF_FF;
            h4 += ( readUnsignedInt ( currentBlock, 12 ) >> 8 ) & 0x3_FF_FF_FF | ( currentBlock[ 16 ] << 24 );

            // h *= r

            c0 = h0 * r0 + h1 * rr4 + h2 * rr3 + h3 * rr2 + h4 * rr1;
            // Each term is at most about a 27-bit limb times a 29-bit (times 5) limb, so the sum
            // of five terms stays well inside a signed long.
            c1 = h0 * r1 + h1 * r0 + h2 * rr4 + h3 * rr3 + h4 * rr2;
            c2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * rr4 + h4 * rr3;
            c3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * rr4;
            c4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0;

            // Advances by 16 even for a short last block, which ends the loop.
            offsetSrc += 16;

            // Carry propagation in radix 2^26

            c1 += c0 >> 26;
            // Carries keep each limb at 26 bits before the next block is added.
            h0 = c0 & 0x3_FF_FF_FF;

            c2 += c1 >> 26;
            h1 = c1 & 0x3_FF_FF_FF;

            c3 += c2 >> 26;
            h2 = c2 & 0x3_FF_FF_FF;

            c4 += c3 >> 26;
            h3 = c3 & 0x3_FF_FF_FF;

            // A carry out of limb 4 sits above 2^130, so it wraps into limb 0 multiplied by 5.
            h0 += ( c4 >> 26 ) * 5L;
            h4 = c4 & 0x3_FF_FF_FF;

            // One more carry keeps h0 within 26 bits. h1 may be slightly larger, which the next
            // block or the final carry absorbs.
            h1 += h0 >> 26;
            h0 = h0 & 0x3_FF_FF_FF;
        }

        // Final reduction

        long g0, g1, g2, g3, g4, mask;

        // fully carry h

        h2 += h1 >> 26;
        // A full carry pass after the loop leaves every limb at 26 bits, ready for comparison with
        // the modulus.
        h1 = h1 & 0x3_FF_FF_FF;
        h3 += h2 >> 26;
        h2 = h2 & 0x3_FF_FF_FF;
        h4 += h3 >> 26;
        h3 = h3 & 0x3_FF_FF_FF;
        h0 += 5 * ( h4 >> 26 );
        h4 = h4 & 0x3_FF_FF_FF;
        h1 += h0 >> 26;
        h0 = h0 & 0x3_FF_FF_FF;

        // Compute g = h + 5 - 2^130
        g0 = h0 + 5;
        // g equals h minus (2^130 − 5). If g is not negative, h was at least the modulus and g is
        // the reduced value.
        g1 = h1 + ( g0 >> 26 );
        g0 = g0 & 0x3_FF_FF_FF;
        g2 = h2 + ( g1 >> 26 );
        g1 = g1 & 0x3_FF_FF_FF;
        g3 = h3 + ( g2 >> 26 );
        g2 = g2 & 0x3_FF_FF_FF;
        // Subtracting 1 << 26 from the top limb subtracts 2^130.
        g4 = h4 + ( g3 >> 26 ) - ( 1 << 26 );
        g3 = g3 & 0x3_FF_FF_FF;

        // Select h if g is negative, otherwise g

        mask = ( g4 >> 63 );       // all ones if g4 is negative

        // mask is all ones when g4 is negative, so h is kept; otherwise g is taken. The selection
        // needs no branch.
        h0 = h0 & mask | ( g0 & 0x3_FF_FF_FF ) & ~mask;

        h1 = h1 & mask | ( g1 & 0x3_FF_FF_FF ) & ~mask;

        h2 = h2 & mask | ( g2 & 0x3_FF_FF_FF ) & ~mask;

        h3 = h3 & mask | ( g3 & 0x3_FF_FF_FF ) & ~mask;

        h4 = h4 & mask | ( g4 ) & ~mask;

        // Pack into four 32-bit words

        h0 = ( h0 ) | ( h1 << 26 );
        // Repacks five 26-bit limbs into four 32-bit words. For example, limb 1 gives its low 6
        // bits to word 0 and its other 20 bits to word 1. Stray high bits are masked off below.
        h1 = ( h1 >> 6 ) | ( h2 << 20 );
        h2 = ( h2 >> 12 ) | ( h3 << 14 );
        h3 = ( h3 >> 18 ) | ( h4 << 8 );

        // Add the second part of the key ..

        long f0, f1, f2, f3;

        // Adds key bytes 16..31 as a 128-bit number with carries between words. The final mask
        // drops the carry out of bit 128, so the sum is taken mod 2^128.
        f0 = ( h0 & 0xFF_FF_FF_FFL ) + readUnsignedInt ( key, 16 );

        f1 = ( h1 & 0xFF_FF_FF_FFL ) + readUnsignedInt ( key, 20 ) + ( f0 >> 32 );

        f2 = ( h2 & 0xFF_FF_FF_FFL ) + readUnsignedInt ( key, 24 ) + ( f1 >> 32 );

        f3 = ( ( h3 & 0xFF_FF_FF_FFL ) + readUnsignedInt ( key, 28 ) + ( f2 >> 32 ) ) & 0xFF_FF_FF_FFL;

        byte[] tag = new byte[ 16 ];

        // int to little endian
        writeLittleEndianInt ( tag, f0 & 0xFF_FF_FF_FFL, 0 );
        writeLittleEndianInt ( tag, f1 & 0xFF_FF_FF_FFL, 4 );
        writeLittleEndianInt ( tag, f2 & 0xFF_FF_FF_FFL, 8 );
        writeLittleEndianInt ( tag, f3, 12 );

        return tag;
    }

    public static int computeFillSpan ( @NonNull RecyclerView.State state,
                                        @NonNull OrientationHelper helper,
                                        View startView, View endView,
                                        RecyclerView.LayoutManager lm, boolean forward ) {
        // An empty layout, no items, or a missing view yields 0. computeFillOffset and
        // computeScrollExtent follow the same rule.
        if ( lm.getChildCount() == 0 || state.getItemCount() == 0 || startView == null || endView == null ) {
            return 0;
        }
        if ( !forward ) {
            // Counts items, inclusive: positions 3 and 7 give 5.
            return Math.abs ( lm.getPosition ( startView ) - lm.getPosition ( endView ) ) + 1;
        }

        int measuredSize = helper.getDecoratedEnd ( endView ) - helper.getDecoratedStart ( startView );
        final int estimatedSize = helper.getTotalSpace ();
        // Pixel span from the start of startView to the end of endView, capped at the helper's
        // total space.
        return Math.min ( estimatedSize, measuredSize );
    }

    public static int computeFillOffset ( @NonNull RecyclerView.State state,
                                          @NonNull OrientationHelper helper,
                                          View startView, View endView,
                                          RecyclerView.LayoutManager lm, boolean forward, boolean isReverse ) {
        if ( lm.getChildCount() == 0 || state.getItemCount() == 0 || startView == null || endView == null ) {
            return 0;
        }
        final int minPosition = Math.min( lm.getPosition ( startView ), lm.getPosition ( endView ) );
        final int maxPosition = Math.max( lm.getPosition ( startView ), lm.getPosition ( endView ) );
        // Counts items before the visible range, or after it when reversed. With 100 items and
        // positions 10..14, that is 10 normally and 85 reversed.
        final int itemsBefore = isReverse ? Math.max ( 0 , state.getItemCount () - maxPosition - 1 ) : Math.max ( 0 , minPosition );
        if ( ! forward ) {
            return itemsBefore;
        }
        int measuredSize = Math.abs ( helper.getDecoratedEnd ( endView ) - helper.getDecoratedStart ( startView ) );
        int estimatedSize = Math.abs ( lm.getPosition ( startView ) - lm.getPosition ( endView ) ) + 1;
        // estimatedSize is at least 1, so this division never divides by zero.
        float pxPerItem = ( float ) measuredSize / estimatedSize;

        // Average pixels per item times the items before, plus how far startView sits past the
        // start padding. For example, 500 px over 5 items is 100 px per item; with 10 items before
        // and startView at −30 with 0 padding, the result is 1030.
        return Math.round ( ( itemsBefore * pxPerItem ) + ( helper.getStartAfterPadding () - helper.getDecoratedStart ( startView ) ) );
    }

    public static int computeScrollExtent ( @NonNull RecyclerView.State state ,
                                            @NonNull OrientationHelper helper ,
                                            View startVisibleView , View endVisibleView ,
                                            RecyclerView.LayoutManager lm , boolean forward ) {
        if (lm.getChildCount() == 0 || state.getItemCount() == 0 || startVisibleView == null || endVisibleView == null) {
            return 0;
        }
        if ( ! forward ) {
            // Without forward, the extent is measured in items, not pixels.
            return state.getItemCount ();
        }
        int measuredSize = helper.getDecoratedEnd ( endVisibleView ) - helper.getDecoratedStart ( startVisibleView );
        int estimatedSize = Math.abs ( lm.getPosition ( startVisibleView ) -
                lm.getPosition ( endVisibleView ) ) + 1;
        float pxPerItem = ( float ) measuredSize / estimatedSize;
        // Average item size times the total count; 500 px over 5 items with 100 items gives 10000.
        // The cast truncates.
        return ( int ) ( pxPerItem * state.getItemCount () );
    }

    public abstract int clampViewPositionHorizontal ( @NonNull View child , int i );

    public abstract int clampViewPositionVertical ( @NonNull View child , int i );

    public abstract boolean tryCaptureView ( @NonNull View view , int activePointerId );

    public abstract int getItemCount();

    public abstract int getChildMarginStart(@NonNull View child, @NonNull ViewGroup.MarginLayoutParams params);

    public abstract ViewPropertyAnimator createSettleAnimator(@NonNull View releasedChild, int targetX);

    public static CornerTreatment createCornerTreatment(int cornerFamily) {
        // CUT gives a cut corner; ROUNDED and any unknown value give a rounded one.
        switch (cornerFamily) {
            case CornerFamily.CUT:
                return new CutCornerTreatment();
            case CornerFamily.ROUNDED:
            default:
                return new RoundedCornerTreatment();
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Odd length is rejected before any parsing, and an empty string returns an empty array.
        // Both letter cases are accepted: "0aFF" gives {0x0a, (byte) 0xFF}.
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Expected a string of even length");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high == -1 || low == -1) throw new IllegalArgumentException("input is not hexadecimal");
            data[i] = (byte) (high * 16 + low);
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        String chars = "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking treats the byte as 0..255, so -1 becomes "ff". Every byte gives exactly two
            // lowercase characters.
            int value = b & 0xFF;
            sb.append(chars.charAt(value / chars.length()));
            sb.append(chars.charAt(value % chars.length()));
        }
        return sb.toString();
    }

    public static int getVersionCode(MainActivity activity) {
        try {
            // Uses the int versionCode field; any failure returns 0.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    // ===================== 下载提示信息对话框 =====================

    /**
     * 显示安装选项对话框。
     * @param activity MainActivity
     * @param apk      已下载的 APK 文件
     */
    public static void showInstallDialog(MainActivity activity, File apk) {
        String dialogTitle, dialogMessage;
        dialogTitle = "更新包已就绪";
        dialogMessage = "新版本更新包已下载完成，是否现在安装？";
        AlertDialog.Builder installDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton("立即安装",new DownloadClickListener(activity, apk,1));
        // When forced, there is no "稍后" button and the dialog cannot be cancelled, so installing
        // is the only choice.
        if(forceUpdate){
            installDialogBuilder.setCancelable( false );
        }else {
            installDialogBuilder.setNegativeButton("稍后", null);
            installDialogBuilder.setCancelable( true );
        }
        installDialogBuilder.show();
    }

    /**
     * Shown after the user is sent to settings to allow unknown-app installs; both listeners get
     * variant 1.
     */
    public static void showInstallPermissionDialog(MainActivity activity, File apk , String browserUrl) {
        String dialogTitle, dialogMessage;
        dialogTitle = "等待授权";
        dialogMessage = "请在设置中允许安装未知应用后，返回此页面点击继续安装。";
        AlertDialog.Builder installPermDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton("继续安装", new InstallClickListener(activity, apk , browserUrl, 1))
                .setNegativeButton("手动下载", new ManualDownloadClickListener(activity, browserUrl,1));
        if(forceUpdate){
            installPermDialogBuilder.setCancelable( false );
        }else {
            installPermDialogBuilder.setCancelable( true );
        }
        installPermDialogBuilder.show();
    }

    /**
     * 显示手动下载对话框。
     *
     * @param activity MainActivity
     * @param tag      错误标签或提示前缀（可空）
     */
    public static void  showManualDownloadDialog(Activity activity, String browserUrl , String tag) {
        // A null tag is left out. Otherwise it is followed by a blank line before the download
        // text.
        String message = (tag != null ? tag + "\n\n" : "");
        message += "请通过浏览器下载安装：\n" + browserUrl;
        AlertDialog.Builder manualDownloadDialog=new AlertDialog.Builder(activity)
                .setTitle("手动下载更新")
                .setMessage(message)
                .setPositiveButton("复制链接", new LinkClickListener(activity, browserUrl,0))
                .setNeutralButton("打开浏览器",new LinkClickListener(activity, browserUrl,1));
        if(forceUpdate){
            manualDownloadDialog. setCancelable( false );
        } else {
            manualDownloadDialog.setNegativeButton("关闭", null);
            manualDownloadDialog.setCancelable( true );
        }
        manualDownloadDialog.show();
    }

    // ===================== 网络请求工具 =====================
    public static String fetchJson ( String apiUrl ) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL ( apiUrl );
            urlConnection = ( HttpURLConnection ) url.openConnection ();
            // Connecting and reading each time out after 8 seconds. A timeout lands in the catch
            // and returns null.
            urlConnection.setConnectTimeout ( 8000 );
            urlConnection.setReadTimeout ( 8000 );
            urlConnection.setRequestMethod ( "GET" );
            // Any status other than 200 falls through to return null without reading the body.
            if ( urlConnection.getResponseCode () == HttpURLConnection.HTTP_OK ) {
                InputStream inputStream = urlConnection.getInputStream ();

                BufferedReader reader = new BufferedReader ( new InputStreamReader ( inputStream , "UTF-8" ) );
                StringBuilder builder = new StringBuilder ();
                String line;
                while ( ( line = reader.readLine () ) != null ) {
                    // readLine drops line breaks, so lines are joined with nothing between them.
                    builder.append ( line );
                }
                reader.close ();

                // Strip a leading BOM and trailing commas before closing braces.
                String json = builder.toString ().trim ();

                if ( json.startsWith ( "\uFEFF" ) ) {
                    json = json.substring ( 1 );
                }

                // Only a trailing comma before "}" is removed; for example, {"a":1,} becomes
                // {"a":1}. Commas before "]" are left as they are.
                json = json.replaceAll ( ",\\s*\\}" , "}" );

                return json;
            }
        } catch ( Throwable t ) {
            Log.w ( "UpdateChecker" , "fetchJson failed" , t );
        } finally {
            if ( urlConnection != null ) {
                urlConnection.disconnect ();
            }
        }
        return null;
    }

    public static ColorStateList resolveThemeColorStateList ( Context context , TintTypedArray attributes , int index ) {
        TypedArray typedArray = attributes.getWrappedTypeArray ();

        // A resource reference is resolved through ContextCompat first. A missing value, a zero id
        // or a null lookup falls back to the array's own parse, for example of a literal colour.
        if ( typedArray.hasValue ( index ) ) {
            int resourceId = typedArray.getResourceId ( index , 0 );
            if ( resourceId != 0 ) {
                ColorStateList colorStateList = ContextCompat.getColorStateList ( context , resourceId );
                if ( colorStateList != null ) {
                    return colorStateList;
                }
            }
        }

        return attributes.getColorStateList ( index );
    }

    /**
     * Same lookup order as resolveThemeColorStateList, but reads a plain TypedArray directly.
     */
    public static ColorStateList resolveColorStateList ( Context context , TypedArray typedArray , int index ) {
        if ( typedArray.hasValue ( index ) ) {
            int themeColorResourceId = typedArray.getResourceId ( index , 0 );
            if ( themeColorResourceId != 0 ) {
                ColorStateList colorStateList = ContextCompat.getColorStateList ( context , themeColorResourceId );
                if ( colorStateList != null ) {
                    return colorStateList;
                }
            }
        }

        return typedArray.getColorStateList ( index );
    }

    public static ColorStateList toColorStateList ( Drawable drawable ) {
        // A ColorDrawable becomes a single-colour list. ColorStateListDrawable exists only from
        // API 29, and anything else returns null.
        if ( drawable instanceof ColorDrawable ) {
            return ColorStateList.valueOf ( ( ( ColorDrawable ) drawable ).getColor () );
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && drawable instanceof ColorStateListDrawable ) {
            return ( ( ColorStateListDrawable ) drawable ).getColorStateList ();
        }

        return null;
    }

    public static Drawable resolveDrawable ( Context context , TypedArray typedArray , int index ) {
        // Tries the referenced resource through ContextCompat first, then the array's own
        // drawable.
        if ( typedArray.hasValue ( index ) ) {
            int themeColorResourceId = typedArray.getResourceId ( index , 0 );
            if ( themeColorResourceId != 0 ) {
                Drawable drawable = ContextCompat.getDrawable ( context , themeColorResourceId );
                if ( drawable != null ) {
                    return drawable;
                }
            }
        }

        return typedArray.getDrawable ( index );
    }

}
