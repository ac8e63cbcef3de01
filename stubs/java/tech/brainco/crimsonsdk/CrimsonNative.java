package tech.brainco.crimsonsdk;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tech.brainco.crimsonjna.bridge.*;

/**
 * Stand-in for the headset vendor's native SDK (JNA bindings): packs commands into the headset's
 * frame format and parses the frames the headset notifies, calling the registered callbacks; from
 * the raw EEG it derives filtered EEG, band powers (1 s DFT), attention and meditation.
 * Frames: app to headset [0xA5, cmd, msgId:4, len, payload] (cmd 1 sys config, 2 pair, 3 validate
 * pair info, 4 AFE config); headset to app [0xA5, 0x81, respKind 0 sys/1 afe/2 imu, msgId:4, error:4],
 * [0xA5, 0x90, seq:4, n, n floats (EEG values, last one the SEI marker channel)],
 * [0xA5, 0x95, acc x,y,z, gyro x,y,z floats], [0xA5, 0x96, contact state]. Big-endian.
 */
public final class CrimsonNative {
    public static final int CMD_SYS = 1, CMD_PAIR = 2, CMD_VALIDATE = 3, CMD_AFE = 4;
    public static final int RATE = 256;
    static final AtomicInteger msgIds = new AtomicInteger();
    static final Map<Long, Device> devices = new ConcurrentHashMap<>();
    static Memory lastPacked;

    static final class Device {
        final String mac;
        OnConfigRespCallback sysResp, afeResp, imuResp;
        OnEEGDataCallback raw, eeg;
        OnEEGStatsCallback stats;
        OnAttentionCallback attention, stableAttention;
        OnMeditationCallback meditation;
        OnIMUDataCallback imu;
        OnContactStateChangeCallback contact;
        final float[] window = new float[RATE];
        int filled;
        float mean, stable = -1;

        Device(String mac) {
            this.mac = mac;
        }
    }

    private static Device dev(Pointer p) {
        return devices.get(Pointer.nativeValue(p));
    }

    /**
     * A fixed string here, where the native library reports its own version.
     */
    public static String cmsn_get_sdk_version() {
        return "1.0.0-standin";
    }

    /**
     * The level is ignored.
     */
    public static void cmsn_set_log_level(int level) {
    }

    public static void dev_set_task_session(int session) {
    }

    public static int cmsn_gen_msg_id() {
        return msgIds.incrementAndGet();
    }

    public static Pointer cmsn_create_device(String mac) {
        Memory m = new Memory(mac.length() + 1L);
        m.setString(0, mac);
        devices.put(Pointer.nativeValue(m), new Device(mac));
        keep.put(Pointer.nativeValue(m), m);
        return m;
    }

    static final Map<Long, Memory> keep = new ConcurrentHashMap<>();

    public static void cmsn_set_sys_config_resp_callback(Pointer p, OnConfigRespCallback cb) { dev(p).sysResp = cb; }
    public static void cmsn_set_afe_config_resp_callback(Pointer p, OnConfigRespCallback cb) { dev(p).afeResp = cb; }
    public static void cmsn_set_imu_config_resp_callback(Pointer p, OnConfigRespCallback cb) { dev(p).imuResp = cb; }
    public static void cmsn_set_lead_off_status_callback(Pointer p, OnLeadOffCallback cb) { }
    public static void cmsn_set_orientation_change_callback(Pointer p, OnOrientationChangeCallback cb) { }
    public static void cmsn_set_contact_state_change_callback(Pointer p, OnContactStateChangeCallback cb) { dev(p).contact = cb; }
    public static void cmsn_set_imu_data_callback(Pointer p, OnIMUDataCallback cb) { dev(p).imu = cb; }
    public static void cmsn_set_raw_eeg_data_callback(Pointer p, OnEEGDataCallback cb) { dev(p).raw = cb; }
    public static void cmsn_set_eeg_data_callback(Pointer p, OnEEGDataCallback cb) { dev(p).eeg = cb; }
    public static void cmsn_set_eeg_stats_callback(Pointer p, OnEEGStatsCallback cb) { dev(p).stats = cb; }
    public static void cmsn_set_stable_attention_callback(Pointer p, OnAttentionCallback cb) { dev(p).stableAttention = cb; }
    public static void cmsn_set_attention_callback(Pointer p, OnAttentionCallback cb) { dev(p).attention = cb; }
    public static void cmsn_set_meditation_callback(Pointer p, OnMeditationCallback cb) { dev(p).meditation = cb; }

    private static synchronized int pack(PointerByReference out, int cmd, int msgId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(7 + payload.length);
        b.put((byte) 0xA5).put((byte) cmd).putInt(msgId).put((byte) payload.length).put(payload);
        lastPacked = new Memory(b.capacity());
        lastPacked.write(0, b.array(), 0, b.capacity());
        out.setValue(lastPacked);
        return b.capacity();
    }

    public static int sys_config_pack(PointerByReference out, int config, int msgId) {
        return pack(out, CMD_SYS, msgId, new byte[]{(byte) config});
    }

    public static int sys_config_pair_pack(PointerByReference out, String androidId, int msgId) {
        return pack(out, CMD_PAIR, msgId, androidId.getBytes(StandardCharsets.US_ASCII));
    }

    public static int sys_config_validate_pair_info_pack(PointerByReference out, String androidId, int msgId) {
        return pack(out, CMD_VALIDATE, msgId, androidId.getBytes(StandardCharsets.US_ASCII));
    }

    public static int afe_config_pack(PointerByReference out, int a, int b, int c, int d, int e, int msgId) {
        return pack(out, CMD_AFE, msgId, new byte[]{(byte) a, (byte) b, (byte) c, (byte) d, (byte) e});
    }

    private static Memory floats(float[] v) {
        Memory m = new Memory(Math.max(4, 4L * v.length));
        m.write(0, v, 0, v.length);
        return m;
    }

    /** Feeds bytes the headset notified; every complete frame reaches its callbacks on this thread. */
    public static void cmsn_did_receive_data(Pointer p, byte[] data) {
        Device d = dev(p);
        if (d == null || data.length < 3 || (data[0] & 0xFF) != 0xA5) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data, 2, data.length - 2);
        switch (data[1] & 0xFF) {
            case 0x81: {
                int kind = b.get(), msgId = b.getInt(), error = b.getInt();
                OnConfigRespCallback cb = kind == 0 ? d.sysResp : kind == 1 ? d.afeResp : d.imuResp;
                if (cb != null) cb.invoke(d.mac, msgId, error);
                break;
            }
            case 0x90: {
                tech.brainco.crimsonjna.bridge.c_2.a_2 raw = new tech.brainco.crimsonjna.bridge.c_2.a_2();
                raw.sequence_num = b.getInt();
                float[] v = new float[b.get() & 0xFF];
                for (int i = 0; i < v.length; i++) v[i] = b.getFloat();
                raw.sample_rate = RATE;
                raw.size = v.length;
                raw.eeg_data = floats(v);
                if (d.raw != null) d.raw.invoke(d.mac, raw);
                eeg(d, raw.sequence_num, java.util.Arrays.copyOf(v, v.length - 1));
                break;
            }
            case 0x95: {
                tech.brainco.crimsonjna.bridge.g.a_2 imu = new tech.brainco.crimsonjna.bridge.g.a_2();
                imu.acc_data = new float[]{b.getFloat(), b.getFloat(), b.getFloat()};
                imu.gyro_data = new float[]{b.getFloat(), b.getFloat(), b.getFloat()};
                float[] acc = imu.acc_data;
                e_2 e = new e_2();
                e.size = 1;
                e.yaw = floats(new float[]{0f});
                e.pitch = floats(new float[]{(float) Math.toDegrees(Math.atan2(-acc[0], Math.hypot(acc[1], acc[2])))});
                e.roll = floats(new float[]{(float) Math.toDegrees(Math.atan2(acc[1], acc[2]))});
                imu.euler_angle_data = e;
                imu.sample_rate = 50f;
                if (d.imu != null) d.imu.invoke(d.mac, imu);
                break;
            }
            case 0x96:
                if (d.contact != null) d.contact.invoke(d.mac, b.get());
                break;
            default:
                break;
        }
    }

    /** DC-removed EEG, and each second of samples gives band powers, attention and meditation. */
    private static void eeg(Device d, int seq, float[] v) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            d.mean += (v[i] - d.mean) * 0.01f;
            out[i] = v[i] - d.mean;
            d.window[d.filled++] = out[i];
            if (d.filled == RATE) {
                d.filled = 0;
                stats(d);
            }
        }
        tech.brainco.crimsonjna.bridge.c_2.a_2 e = new tech.brainco.crimsonjna.bridge.c_2.a_2();
        e.sequence_num = seq;
        e.sample_rate = RATE;
        e.size = out.length;
        e.eeg_data = floats(out);
        if (d.eeg != null) d.eeg.invoke(d.mac, e);
    }

    private static float band(float[] w, int from, int to) {
        double sum = 0;
        for (int k = from; k < to; k++) {
            double re = 0, im = 0;
            for (int n = 0; n < w.length; n++) {
                double a = 2 * Math.PI * k * n / w.length;
                re += w[n] * Math.cos(a);
                im -= w[n] * Math.sin(a);
            }
            sum += (re * re + im * im) / w.length;
        }
        return (float) sum;
    }

    private static void stats(Device d) {
        tech.brainco.crimsonjna.bridge.d_2.a_2 s = new tech.brainco.crimsonjna.bridge.d_2.a_2();
        s.delta = band(d.window, 1, 4);
        s.theta = band(d.window, 4, 8);
        s.alpha = band(d.window, 8, 13);
        s.lowBeta = band(d.window, 13, 20);
        s.highBeta = band(d.window, 20, 30);
        s.gamma = band(d.window, 30, 45);
        if (d.stats != null) d.stats.invoke(d.mac, s);
        float sum = s.theta + s.alpha + s.lowBeta + s.highBeta;
        if (sum <= 0) return;
        float attention = 100f * (s.lowBeta + s.highBeta) / sum;
        d.stable = d.stable < 0 ? attention : d.stable * 0.8f + attention * 0.2f;
        if (d.attention != null) d.attention.invoke(d.mac, attention);
        if (d.stableAttention != null) d.stableAttention.invoke(d.mac, d.stable);
        if (d.meditation != null) d.meditation.invoke(d.mac, 100f * s.alpha / sum);
    }
}
