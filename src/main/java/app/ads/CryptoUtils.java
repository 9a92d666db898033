/*
 * Encrypts and decrypts with one fixed key and an IV the caller supplies. Both directions go
 * through one helper that differs only in cipher mode.
 */
package app.ads;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC for the number a search broadcast carries; sender and SEARCH handler share the key. */
public final class CryptoUtils {

    private static final byte[] KEY = "k7Qm2Xv9Lp4Rt8Wz".getBytes();

    public static byte[] generateIv() {
        byte[] iv = new byte[16];
        // A fresh random IV per message. Decrypting needs the same IV, so it must travel with the
        // ciphertext.
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static byte[] encrypt(byte[] data, byte[] iv) {
        return run(Cipher.ENCRYPT_MODE, data, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] iv) {
        return run(Cipher.DECRYPT_MODE, data, iv);
    }

    /**
     * PKCS5 padding rounds the output up to the next multiple of 16 bytes, so 11 bytes of
     * plaintext become 16 and 16 bytes become 32.
     */
    private static byte[] run(int mode, byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked failures such as an IV that is not 16 bytes or bad padding on decrypt become
            // an unchecked IllegalStateException, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
