/*
 * Builds a fresh Cipher on every decrypt call from the stored transformation, key and IV, so no
 * cipher state carries from one payload to the next. The key and IV arrays are kept as passed in,
 * not copied.
 */
package app.ads;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a PACEMAKER payload with the transformation (e.g. "ALG/MODE/PADDING"), key and IV the
 * caller hands it. A payload that cannot be decrypted gives an empty array, so the caller parses
 * nothing from it.
 */
public final class PayloadCipher {
    private static final String TAG = PayloadCipher.class.getSimpleName();
    private final String transformation;
    private final byte[] key;
    private final byte[] iv;

    private PayloadCipher(String transformation, byte[] key, byte[] iv) {
        this.transformation = transformation;
        this.key = key;
        this.iv = iv;
    }

    public static PayloadCipher create(String transformation, byte[] key, byte[] iv) {
        return new PayloadCipher(transformation, key, iv);
    }

    public final byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The key's algorithm is the transformation's first part, so "AES/CBC/PKCS5Padding"
            // yields an "AES" key.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Only the exception's class name is logged, not its message.
            Logger.error(TAG, "Payload not decrypted: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }
}
