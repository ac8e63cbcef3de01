/* Stand-in for the crypto library's engine factory interface (not served): the one member the app code uses. */
package crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;

/** Makes a JCE engine (Cipher, Mac, KeyFactory, Signature) for an algorithm. */
public interface EngineFactory {
    Object createCryptoInstance(String algorithm, Provider provider) throws GeneralSecurityException;
}
