package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import security.MasterKey;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** EncryptedSharedPreferences: string values sealed with AES-GCM under the master key (IV first). */
public final class PrefsFactory implements SharedPreferences {
    public final SharedPreferences file;
    public final SecretKey key;

    public PrefsFactory(SharedPreferences file, SecretKey key) {
        this.file = file;
        this.key = key;
    }

    public static SharedPreferences create(Context context, MasterKey masterKey) {
        return new PrefsFactory(context.getSharedPreferences("psycho_secure_prefs", Context.MODE_PRIVATE), masterKey.key);
    }

    public String seal(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    @Override
    public String getString(String name, String defValue) {
        String stored = file.getString(name, null);
        if (stored == null) return defValue;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SecurityException("Could not decrypt value. " + e.getMessage(), e);
        }
    }

    @Override
    public Editor edit() {
        final Editor editor = file.edit();
        return new Editor() {
            public Editor putString(String name, String value) {
                try {
                    editor.putString(name, value == null ? null : seal(value));
                } catch (Exception e) {
                    throw new SecurityException("Could not encrypt value. " + e.getMessage(), e);
                }
                return this;
            }
            public Editor remove(String name) { editor.remove(name); return this; }
            public Editor clear() { editor.clear(); return this; }
            public boolean commit() { return editor.commit(); }
            public void apply() { editor.apply(); }
            public Editor putStringSet(String name, Set<String> values) { throw new UnsupportedOperationException(); }
            public Editor putInt(String name, int value) { throw new UnsupportedOperationException(); }
            public Editor putLong(String name, long value) { throw new UnsupportedOperationException(); }
            public Editor putFloat(String name, float value) { throw new UnsupportedOperationException(); }
            public Editor putBoolean(String name, boolean value) { throw new UnsupportedOperationException(); }
        };
    }

    @Override public boolean contains(String name) { return file.contains(name); }
    @Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
    @Override public Set<String> getStringSet(String name, Set<String> defValues) { throw new UnsupportedOperationException(); }
    @Override public int getInt(String name, int defValue) { throw new UnsupportedOperationException(); }
    @Override public long getLong(String name, long defValue) { throw new UnsupportedOperationException(); }
    @Override public float getFloat(String name, float defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean getBoolean(String name, boolean defValue) { throw new UnsupportedOperationException(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { file.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { file.unregisterOnSharedPreferenceChangeListener(listener); }
}
