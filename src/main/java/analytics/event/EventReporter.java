/*
 * Static helpers for the event pipeline. dispatch queues typed event messages onto one background
 * HandlerThread and records the first listener seen for each event category. openPostConnection
 * builds the HTTPS POST used by fetchConfig, which trades a ciphered package name for a ciphered
 * reply, and by sendReport, which compresses and ciphers a report before posting it. detectRom
 * picks a device id supplier from build fields and system properties, while stripKeys and
 * buildSessionArray shape report JSON. The thread, its handler, the listener map and the hostname
 * verifier are static state, created lazily and shared by all callers.
 */
package analytics.event;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.deviceid.DeviceIdentifier;
import config.SdkState;
import app.messages.EventHandler;
import log.SdkLog;
import sysprop.SystemProps;
import util.DeviceInfo;
import util.StreamUtils;
import vendor.VendorIdSupplier;

public abstract class EventReporter {
    /**
     * Created on the first dispatch and then reused, so every event is handled in order on this
     * one thread.
     */
    public static HandlerThread dispatchThread = null;
    public static EventHandler dispatchHandler = null;
    /**
     * Maps an event category (type / 100) to the first listener registered for it; later listeners
     * for the same category are ignored.
     */
    public static HashMap listeners = null;
    /**
     * Created for the first connection and reused by every later one.
     */
    public static HostVerifier hostnameVerifier = null;

    /** The help-link text for a message id; the id is passed through as it is. */
    public static String message(String id) {
        return id;
    }

    /**
     * Returns registers with one bit set; for example, setBit(0b0001, 2) gives 0b0101.
     */
    public static final byte setBit(byte registers, int bit) {
        return (byte) (registers | 1 << bit);
    }

    /**
     * For example, isBitSet(0b0101, 2) is true and isBitSet(0b0101, 1) is false.
     */
    public static final boolean isBitSet(byte registers, int bit) {
        return (registers & 1 << bit) != 0;
    }

    /**
     * Gives each connection a fresh TLS context and 15 s connect and read timeouts, sends the app
     * key under the header name the caller passes, then writes and closes the payload. On any
     * exception the stack trace is printed and whatever connection exists is still returned. That
     * is null if opening or the cast failed, so callers check for null and the response code.
     */
    public static HttpsURLConnection openPostConnection(String url, String headerName, byte[] payload) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes SSLContext use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            if (hostnameVerifier == null) {
                hostnameVerifier = new HostVerifier(0);
            }
            connection.setHostnameVerifier(hostnameVerifier);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(15000);
            connection.addRequestProperty("Content-Type", "application/octet-stream");
            // The header name depends on the caller: fetchConfig passes "ak" and sendReport passes
            // "appkey".
            connection.addRequestProperty(headerName, SdkState.appKey);
            connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
            connection.connect();
            OutputStream os = connection.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return connection;
    }

    // Picks the device id supplier that matches the vendor ROM of this phone.
    public static DeviceIdSupplier detectRom() {
        // Checks run in a fixed order and the first match wins. The manufacturer test comes before
        // all brand tests, and the system-property probes fill the gaps between the brand lists.
        // An empty brand returns null at once, and so does a device that matches nothing.
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return null;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HONOR")) {
            return new VendorIdSupplier(21);
        }
        if (brand.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("honor") || brand.equalsIgnoreCase("华为")) {
            return new DeviceIdentifier(21);
        }
        // A brand missing from the list above is still matched when either of these two properties
        // is non-empty.
        String emuiVersion = SystemProps.get("ro.build.version.emui");
        String platformVersion = SystemProps.get("hw_sc.build.platform.version");
        if (!TextUtils.isEmpty(emuiVersion) || !TextUtils.isEmpty(platformVersion)) {
            return new DeviceIdentifier(21);
        }
        if (brand.equalsIgnoreCase("xiaomi") || brand.equalsIgnoreCase("redmi") || brand.equalsIgnoreCase("meitu") || brand.equalsIgnoreCase("小米") || brand.equalsIgnoreCase("blackshark")) {
            return new VendorIdSupplier(24);
        }
        if (brand.equalsIgnoreCase("vivo")) {
            return new DeviceIdentifier(23);
        }
        if (brand.equalsIgnoreCase("oppo") || brand.equalsIgnoreCase("oneplus") || brand.equalsIgnoreCase("realme")) {
            // New suppliers of these types start with ready false or an empty cachedId.
            OppoIdSupplier supplier = new OppoIdSupplier();
            supplier.ready = false;
            return supplier;
        }
        if (brand.equalsIgnoreCase("lenovo") || brand.equalsIgnoreCase("zuk") || brand.equalsIgnoreCase("motorola")) {
            LenovoIdSupplier supplier = new LenovoIdSupplier();
            supplier.cachedId = "";
            return supplier;
        }
        if (brand.equalsIgnoreCase("nubia")) {
            return new DeviceIdentifier(22);
        }
        if (brand.equalsIgnoreCase("samsung")) {
            return new VendorIdSupplier(23);
        }
        if (brand.equalsIgnoreCase("meizu") || brand.equalsIgnoreCase("mblu")) {
            return new VendorIdSupplier(22);
        }
        // This property is read by reflection on android.os.SystemProperties rather than through
        // SystemProps. Any reflection failure leaves isFlyme false and detection carries on.
        boolean isFlyme = false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            String meizuFlymeOSFlag = (String) get.invoke(systemProperties, "ro.build.flyme.version", "");
            if (!TextUtils.isEmpty(meizuFlymeOSFlag)) {
                isFlyme = true;
            }
        } catch (Exception ignore) {
        }
        if (isFlyme) {
            return new VendorIdSupplier(22);
        }
        if (!TextUtils.isEmpty(SystemProps.get("ro.coolos.version"))) {
            return new ViewStateInfo(11);
        }
        String freemeLabel = SystemProps.get("ro.build.freeme.label");
        String freemeOsLabel = SystemProps.get("ro.build.freemeos_label");
        // Either label equal to "FreemeOS", ignoring case, selects this supplier; null labels are
        // skipped.
        if ((freemeLabel != null && freemeLabel.equalsIgnoreCase("FreemeOS")) || (freemeOsLabel != null && freemeOsLabel.equalsIgnoreCase("FreemeOS"))) {
            FreemeIdSupplier supplier = new FreemeIdSupplier();
            supplier.cachedId = "";
            return supplier;
        } else {
            return null;
        }
    }

    /**
     * Immediate form of dispatchDelayed, with a zero delay.
     */
    public static void dispatch(Context context, int eventType, EventListener listener, Object payload) {
        dispatchDelayed(context, eventType, listener, payload, 0L);
    }

    // Listeners are registered per event category (event type / 100).
    public static void dispatchDelayed(Context context, int eventType, EventListener listener, Object payload, long delayMs) {
        // Nothing is registered or queued when context or listener is null. For example, event
        // type 305 registers under category 3 and 203 under category 2.
        if (context != null && listener != null) {
            synchronized (EventReporter.class) {
                if (listeners == null) {
                    listeners = new HashMap();
                }
                Integer key = eventType / 100;
                if (!listeners.containsKey(key)) {
                    listeners.put(key, listener);
                }
            }
            // The unlocked check avoids taking the lock on every call once both objects exist.
            // Creation itself runs under the class lock, so only one thread is started.
            if (dispatchThread == null || dispatchHandler == null) {
                synchronized (EventReporter.class) {
                    try {
                        if (dispatchThread == null) {
                            dispatchThread = new HandlerThread("ncc_dispatch");
                            dispatchThread.start();
                            if (dispatchHandler == null) {
                                dispatchHandler = new EventHandler(dispatchThread.getLooper(), 5);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            try {
                if (dispatchHandler != null) {
                    // Every event goes out with what 256, the event type in arg1 and the payload
                    // in obj; the delay comes from the caller.
                    Message m = dispatchHandler.obtainMessage();
                    m.what = 256;
                    m.arg1 = eventType;
                    m.obj = payload;
                    dispatchHandler.sendMessageDelayed(m, delayMs);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Posts the ciphered request; the reply is deciphered with the key sent back in the "ak" header.
    public static byte[] fetchConfig(String url, String packageName) {
        // Returns null when no connection is made, the status is not 200, the reply lacks the
        // header, or reading throws. If only the deciphering step throws, the raw reply bytes are
        // returned instead.
        byte[] ret = null;
        byte[] payload = packageName.getBytes();
        HttpsURLConnection connection = null;
        try {
            connection = openPostConnection(url, "ak", DataCodec.cipher(payload, SdkState.appKey.getBytes()));
            if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                try {
                    byte[] result = StreamUtils.readBytes(is);
                    try {
                        String responseKey = connection.getHeaderField("ak");
                        if (!TextUtils.isEmpty(responseKey)) {
                            ret = DataCodec.cipher(result, responseKey.getBytes());
                        } else {
                            SdkLog.e("MobclickRT", "ccg 应答不包含ak!");
                        }
                    } catch (Throwable e) {
                        ret = result;
                        StreamUtils.closeQuietly(is);
                        return ret;
                    }
                } catch (Throwable e) {
                    StreamUtils.closeQuietly(is);
                    return ret;
                }
                // The finally block below disconnects the connection on every path, including the
                // early returns.
                StreamUtils.closeQuietly(is);
            }
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Removes the listed top-level keys from obj in place; "sessions" is kept only when
     * keepSessions is true. Keys that are absent are skipped.
     */
    public static void stripKeys(JSONObject obj, boolean keepSessions) {
        if (!keepSessions) {
            if (obj.has("sessions")) {
                obj.remove("sessions");
            }
        }
        if (obj.has("active_user")) {
            obj.remove("active_user");
        }
        if (obj.has("error")) {
            obj.remove("error");
        }
        if (obj.has("ekv")) {
            obj.remove("ekv");
        }
        if (obj.has("gkv")) {
            obj.remove("gkv");
        }
        if (obj.has("active_user")) {
            obj.remove("active_user");
        }
        if (obj.has("userlevel")) {
            obj.remove("userlevel");
        }
    }

    /**
     * Compresses the data, ciphers it with the app key and posts it. A non-200 status is only
     * logged, with a label chosen by URL; nothing is retried or returned. The connection is
     * disconnected on every path.
     */
    public static void sendReport(byte[] data, String url) {
        HttpURLConnection connection = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] payload = null;
            try {
                DataCodec.compress(data, baos);
                payload = DataCodec.cipher(baos.toByteArray(), SdkState.appKey.getBytes());
            } catch (Throwable ignored) {
            }
            connection = openPostConnection(url, "appkey", payload);
            if (connection != null) {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // "SC" is the label for any URL other than the two matched below.
                    String title = "SC";
                    if ("https://cnlogs.umeng.com/ext_event".equals(url)) {
                        title = "UMC";
                    } else if ("https://cnlogs.umeng.com/uapp_ekverr_logs".equals(url)) {
                        title = "EkvError";
                    }
                    SdkLog.e("MobclickRT", new StringBuilder().append(title).append(" event report error, http error code: ").append(responseCode).toString());
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            try {
                e.printStackTrace();
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable printError) {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * Builds a one-item array for a session that starts now and lasts 60 000 ms. For example, at
     * time 1 000 the item has start_time 1 000, end_time 61 000 and duration 60 000. The id comes
     * from ViewStateInfo for the context resolved from null, and a JSONException leaves the array
     * empty.
     */
    public static JSONArray buildSessionArray() {
        long currentTime = System.currentTimeMillis();
        JSONArray ret = new JSONArray();
        try {
            JSONObject item = new JSONObject();
            ViewStateInfo viewState = ViewStateInfo.getInstance();
            Context context = ViewStateInfo.resolveContext(null);
            viewState.getClass();
            item.put("id", ViewStateInfo.getId(context));
            item.put("start_time", currentTime);
            item.put("end_time", currentTime + 60000L);
            item.put("duration", 60000L);
            ret.put(item);
        } catch (JSONException e) {
        }
        return ret;
    }
}
