/*
 * Bundles several unrelated services behind one class, and the variant fixed at construction picks
 * which one it gives. The variant chooses what createCryptoInstance returns (a Mac, KeyFactory,
 * Cipher or Signature). It also chooses where getOaid reads an advertising identifier from: a
 * bound service, a content provider, or IdentifierManager with a timed wait. The Context
 * constructor, reached through the lazily built singleton from getInstance, loads key material
 * into static KeyManager fields. buildUrl makes a blocking HTTPS request whose body goes to the
 * static listener, then builds an https URL from the static ResolveCallback.host. Static helpers
 * build a line Path, delete emoji spans around a cursor, read package signatures and cache a
 * config flag.
 */
package app.deviceid;

import resolve.ResolveCallback;

import ui.ViewControllerApi30;

import util.StreamUtils;
import common.BinderConnection;

import storage.ValueStore;

import crypto.EngineFactory;

import callback.EventHandler;

import core.AppContext;
import keys.KeyManager;
import logging.Logger;
import oaid.IdentifierManager;
import oaid.IdentifierObserver;
import prefs.ConfigStore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.emoji2.text.EmojiSpan;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import analytics.event.HostVerifiers;
import analytics.event.DeviceIdSupplier;
import analytics.event.ResolveRegistry;

public class DeviceIdentifier implements EngineFactory, EventHandler, DeviceIdSupplier
{
    /**
     * Set by each constructor: 0 for Context, 2 for View, 16 for RecyclerView, or any value passed
     * to the int constructor.
     */
    public final int variant;
    /**
     * Singleton built by getInstance through the Context constructor, so its variant is 0.
     */
    public static DeviceIdentifier instance;
    /**
     * Cache for isEnabled: -1 means not read yet, then 0 or 1 from the stored "cj_domain" setting.
     */
    public static volatile int enabled = -1;
    /**
     * Receives the resolve response body; filled from ResolveRegistry.callback on the first
     * request that finds it null.
     */
    public static ResolveCallback listener=null;

    public DeviceIdentifier(int variant) {
        this.variant = variant;
    }

    /**
     * The controller built here is not kept, so any effect comes from its constructor alone:
     * ViewControllerApi30 at API 30 and above, ResolveCallback below that.
     */
    public DeviceIdentifier(View view) {
        this.variant = 2;
        if (Build.VERSION.SDK_INT >= 30) {
            new ViewControllerApi30(view);
        } else {
            new ResolveCallback(view);
        }
    }

    public DeviceIdentifier(Context context) {
        this.variant = 0;
        // Runs outside the try, so a failure getting the KeyManager instance leaves this
        // constructor as an exception, while every later failure is swallowed.
        KeyManager.getInstance().getClass();
        try {
            // Key loading runs only while officialKey is empty; once it is set at the end, later
            // constructions skip all of it.
            if (TextUtils.isEmpty(KeyManager.officialKey)) {
                String savedKey = ValueStore.read(context, "ek__id");
                if (!TextUtils.isEmpty(savedKey)) {
                    // A non-empty value saved under "ek__id" becomes primaryKey through deriveKey;
                    // a missing or empty value leaves primaryKey unchanged.
                    KeyManager.primaryKey = KeyManager.deriveKey(savedKey);
                    Logger.log("MobclickRT", "--->>>> primaryKey: ***");
                }
                final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(KeyManager.prefsName, 0);
                if (sharedPreferences != null) {
                    // backupKey is the "ek__id" entry of the preferences file named by
                    // KeyManager.prefsName, or null when absent.
                    KeyManager.backupKey = sharedPreferences.getString("ek__id", null);
                    Logger.log("MobclickRT", "--->>> 子进程备份秘钥：主进程key: ***");
                }
                KeyManager.officialKey = KeyManager.deriveKey("1234567890");
                Logger.log("MobclickRT", "--->>>> 正式秘钥：key: ***");
            }
        }
        catch (Throwable ignored) {}
    }

    public DeviceIdentifier(RecyclerView view) {
        this.variant = 16;
    }

    public static String buildHttpsUrl(String host, String path) {
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
            return "https://" + host + "/" + path;
        }
        return "";
    }
    
    /**
     * Blocks on the network for up to 15 s to connect plus 15 s to read, so it belongs off the
     * main thread; Android rejects network use there.
     */
    public static void requestResolveConfig() {
        if (listener == null) {
            listener = ResolveRegistry.callback;
        }
        // The callback is copied once, so this request reports to the same listener even if the
        // static field changes meanwhile.
        final ResolveCallback event = listener;
        HttpsURLConnection httpsURLConnection = null;
        try {
            httpsURLConnection = (HttpsURLConnection)new URL("https://resolve.umeng.com/resolve").openConnection();
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults, with a fresh
            // SecureRandom.
            sslContext.init(null, null, new SecureRandom());
            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            httpsURLConnection.setHostnameVerifier(HostVerifiers.get());
            httpsURLConnection.setConnectTimeout(15000);
            httpsURLConnection.setReadTimeout(15000);
            httpsURLConnection.setRequestMethod("GET");
            // Any status other than 200 delivers nothing to the listener.
            if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = httpsURLConnection.getInputStream();
                final byte[] bytes = StreamUtils.readBytes(inputStream);
                try {
                    String body = "";
                    // A body of zero or one byte is reported as ""; longer bodies are decoded with
                    // the platform default charset.
                    if (bytes != null && bytes.length > 1) {
                        body = new String(bytes);
                    }
                    if (event != null) {
                        event.onResult(body);
                    }
                }
                finally {
                    // The stream is closed even when the callback throws; that exception then
                    // reaches the outer catch.
                    StreamUtils.closeQuietly(inputStream);
                }
            }
        }
        catch (Throwable ignored) {
            // Failed lookups are silently dropped
        }
        finally {
            // disconnect runs on every path, including failed connects.
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }
    
    /**
     * Double-checked creation: later calls return the first instance whatever context they pass.
     */
    public static DeviceIdentifier getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (DeviceIdentifier.class) {
                if (instance == null) {
                    instance = new DeviceIdentifier(context);
                }
            }
        }
        return instance;
    }

    public static Path createLine(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    // Deletes text around a collapsed cursor, widened to whole emoji spans; does nothing unless a span is touched
    public static boolean deleteSurroundingSpans(InputConnection connection, Editable editable,
            int beforeLength, int afterLength, boolean inCodePoints) {
        // A null editable or a negative length ends the call at once with false.
        if (editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        // Works only on a collapsed cursor; a range or no selection returns false.
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        int start;
        int end;
        if (inCodePoints) {
            // Walk back by code points; a broken surrogate pair gives -1
            start = -1;
            // Each surrogate pair counts as one step. E.g. in "a😀b" (a=0, high=1, low=2, b=3) with
            // the cursor at 3 and beforeLength 1, index 2 is a low surrogate and sets pendingHigh,
            // then index 1 completes the pair and start becomes 1.
            int remaining = Math.max(beforeLength, 0);
            int length = editable.length();
            if (selectionStart >= 0 && length >= selectionStart && remaining >= 0) {
                int index = selectionStart;
                boolean pendingHigh = false;
                while (true) {
                    if (remaining == 0) {
                        start = index;
                        break;
                    }
                    index--;
                    if (index < 0) {
                        // Reaching the text start counts only if no half pair is pending;
                        // otherwise start stays -1.
                        if (!pendingHigh) {
                            start = 0;
                        }
                        break;
                    }
                    char c = editable.charAt(index);
                    if (pendingHigh) {
                        if (!Character.isHighSurrogate(c)) {
                            break;
                        }
                        remaining--;
                        pendingHigh = false;
                    } else if (!Character.isSurrogate(c)) {
                        remaining--;
                    } else if (Character.isHighSurrogate(c)) {
                        // A high surrogate met with no low half after it is a broken pair and
                        // stops the walk.
                        break;
                    } else {
                        pendingHigh = true;
                    }
                }
            }
            // Walk forward by code points; a broken surrogate pair gives -1
            end = -1;
            // Mirror of the backward walk, e.g. cursor 1 in "a😀b" with afterLength 1 steps over
            // indexes 1 and 2 and gives end 3.
            remaining = Math.max(afterLength, 0);
            length = editable.length();
            if (selectionEnd >= 0 && length >= selectionEnd && remaining >= 0) {
                int index = selectionEnd;
                boolean pendingLow = false;
                while (true) {
                    if (remaining == 0) {
                        end = index;
                        break;
                    }
                    if (index >= length) {
                        if (!pendingLow) {
                            end = length;
                        }
                        break;
                    }
                    char c = editable.charAt(index);
                    if (pendingLow) {
                        if (!Character.isLowSurrogate(c)) {
                            break;
                        }
                        remaining--;
                        index++;
                        pendingLow = false;
                    } else if (!Character.isSurrogate(c)) {
                        remaining--;
                        index++;
                    } else if (Character.isLowSurrogate(c)) {
                        // A low surrogate with no high half before it is a broken pair and stops
                        // the walk.
                        break;
                    } else {
                        index++;
                        pendingLow = true;
                    }
                }
            }
            // A failed walk in either direction returns false and deletes nothing.
            if (start == -1 || end == -1) {
                return false;
            }
        } else {
            // Counts chars and clamps to the text, e.g. cursor 2 with beforeLength 5 gives start
            // 0.
            start = Math.max(selectionStart - beforeLength, 0);
            end = Math.min(selectionEnd + afterLength, editable.length());
        }
        // With no emoji span in the range the text is left untouched and false is returned.
        EmojiSpan[] spans = editable.getSpans(start, end, EmojiSpan.class);
        if (spans != null && spans.length > 0) {
            for (EmojiSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                // The range grows to cover every returned span whole, e.g. range 3..4 with a span
                // at 1..3 becomes 1..4.
                start = Math.min(spanStart, start);
                end = Math.max(spanEnd, end);
            }
            int from = Math.max(start, 0);
            int to = Math.min(end, editable.length());
            // The batch edit brackets the deletion for the input connection, which must be
            // non-null on this path.
            connection.beginBatchEdit();
            editable.delete(from, to);
            connection.endBatchEdit();
            return true;
        }
        return false;
    }

    @Override
    public void handleEvent(int type, Object data) {
    }

    /**
     * Synchronized per instance, so concurrent calls on the singleton wait for each other's
     * network round trip. An empty path returns "" with no request.
     */
    public synchronized String buildUrl(final String path) {
        final String empty = "";
        String result;
        if (TextUtils.isEmpty(path)) {
            result = "";
        }
        else {
            // Every non-empty path costs a request. The host is then read from the static
            // ResolveCallback.host, not from the body fetched here, and an empty host gives "".
            requestResolveConfig();
            // Throws NullPointerException when ResolveRegistry.callback is null; buildUrl has no
            // catch, so it reaches the caller.
            ResolveRegistry.callback.getClass();
            final String host = ResolveCallback.host;
            result = empty;
            if (!TextUtils.isEmpty(host)) {
                result = buildHttpsUrl(host, path);
            }
        }
        return result;
    }

    @Override
    public Object createCryptoInstance(String algorithm, Provider provider)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Variant 9 gives a Mac, 8 a KeyFactory, 7 a Cipher, and any other, including the
        // singleton's 0, a Signature. A null provider uses the default provider search.
        switch (variant)
        {
            case 9:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
            case 8:
                return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            case 7:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            default:
                return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        }
    }

    /**
     * Reads the setting once and caches it. Returns true unless the stored value is "1" in any
     * case, e.g. the default "0" sets enabled to 0 and returns true.
     */
    public synchronized boolean isEnabled() {
        if (enabled < 0) {
            if ("1".equalsIgnoreCase(ConfigStore.getString(AppContext.instance.context, "cj_domain", "0"))) {
                enabled = 1;
            }
            else {
                enabled = 0;
            }
        }
        return enabled <= 0;
    }

    @Override
    public String getOaid( Context context)
    {
        String ret = null;
        switch (variant)
        {
            case 21:
                // Binds a fixed action in a fixed package; BIND_AUTO_CREATE lets the platform
                // start that service if needed.
                BinderConnection connection = new BinderConnection(2);
                Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                intent.setPackage("com.huawei.hwid");
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                {
                    String oaid=null;
                    try
                    {
                        IBinder binder = connection.getBinder();
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try
                        {
                            // The request is the interface token under transaction code 1. The
                            // reply holds an exception header, which readException rethrows, then
                            // the identifier string.
                            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                            binder.transact(1, data, reply, 0);
                            reply.readException();
                            oaid= reply.readString();
                        }
                        finally
                        {
                            // Both parcels are recycled even when transact or readException
                            // throws.
                            reply.recycle();
                            data.recycle();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure in the call yields null rather than an exception.
                        oaid = null;
                    }
                    finally
                    {
                        // Unbinds after every successful bind, whatever the result.
                        context.unbindService(connection);
                    }
                    ret =  oaid;
                }
                else
                {
                    ret =  null;
                }

                break;
            case 22:
                if (context != null)
                {
                    // Reads the identifier from the named column of the first row of a fixed
                    // content URI; no row leaves ret null.
                    Uri uri = Uri.parse("content://cn.nubia.provider.deviceid.dataid/oaid");
                    Cursor cr = context.getContentResolver().query(uri, null, null, null, null);
                    if (cr != null)
                    {
                        if (cr.moveToNext()) {
                            ret = cr.getString(cr.getColumnIndex("device_ids_grndid"));
                        }
                        cr.close();
                    }
                }
                break;
            default:

                if (context != null)
                {
                    boolean supported = false;
                    // An unobtainable manager counts as unsupported, and the method returns null.
                    if (IdentifierManager.obtain(context) == null) {
                        supported = false;
                    } else {
                        supported = IdentifierManager.isSupported();
                    }
                    if (supported && (IdentifierManager.obtain(context) != null)) {
                        if (IdentifierManager.oaid != null)
                        {
                            // A cached identifier is returned at once after being passed to
                            // updateId.
                            IdentifierManager.updateId(0, IdentifierManager.oaid);
                            ret =  IdentifierManager.oaid;
                        }
                        else
                        {
                            // Ask for the id, then wait up to two seconds for it to arrive
                            synchronized (IdentifierManager.lock)
                            {
                                // The request is sent while holding the lock so that wait can
                                // release it. wait returns on a notify or after 2 s, and oaid may
                                // still be null then.
                                IdentifierManager.requestId(0);

                                SystemClock.uptimeMillis();
                                try
                                {
                                    IdentifierManager.lock.wait(2000L);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.e("VMS_SDK_Client", "queryId: lock error");
                                }
                                SystemClock.uptimeMillis();
                            }
                            // The first caller registers a content observer for identifier
                            // changes. The second null check under the class lock keeps concurrent
                            // callers from registering twice, and type 0 matches requestId(0).
                            if (IdentifierManager.observer == null)
                            {
                                Context appContext = IdentifierManager.context;

                                synchronized (IdentifierManager.class)
                                {
                                    if (IdentifierManager.observer == null)
                                    {
                                        IdentifierManager manager = IdentifierManager.instance;
                                        IdentifierObserver observer = new IdentifierObserver(null);
                                        observer.manager = manager;
                                        observer.identifierType = 0;
                                        IdentifierManager.observer = observer;
                                        appContext.getContentResolver().registerContentObserver(
                                                Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), true,
                                                IdentifierManager.observer);
                                    }
                                }
                            }

                            // Returns whatever identifier arrived during the wait, possibly null.
                            IdentifierManager.updateId(0, IdentifierManager.oaid);
                            ret = IdentifierManager.oaid;
                        }
                    }
                    else{
                        ret=null;
                    }

                } break;

        }
        return ret;
    }

    public android.content.pm.Signature[] getSignatures(final PackageManager packageManager, final String packageName) throws PackageManager.NameNotFoundException {
        // Flag 64 is PackageManager.GET_SIGNATURES. An unknown package name throws
        // NameNotFoundException to the caller.
        return packageManager.getPackageInfo(packageName, 64).signatures;
    }
}
