package androidx.emoji2.text;

import javax.crypto.SecretKey;

/** Stands for androidx.security.crypto.MasterKey (not served): the master key kept in the Android key store. */
public final class q_2 {
    public final SecretKey key;

    public q_2(SecretKey key) {
        this.key = key;
    }
}
