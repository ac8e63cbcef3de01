package security;

import javax.crypto.SecretKey;

/**
 * Stands for androidx.security.crypto.MasterKey, whose constructor only its own package can call: the master
 * key kept in the Android key store, as EncryptedPrefsBuilder makes it and PrefsFactory reads it.
 */
public final class MasterKey {
    /**
     * androidx MasterKey keeps an alias, not this key.
     */
    public final SecretKey key;

    public MasterKey(SecretKey key) {
        this.key = key;
    }
}
