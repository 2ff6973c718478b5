/*
 * Encrypts and decrypts with a symmetric key given as Base64 text.
 */
package com.kd.tenant.license;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricAlgorithm {

    private static Key toKey(final String key, final AlgorithmType algorithm) {
        // The AlgorithmType name serves both as the key algorithm and, in the methods below, as
        // the Cipher transformation.
        return new SecretKeySpec(Base64.getDecoder().decode(key), algorithm.toString());
    }

    protected static byte[] decrypt(final byte[] data, final String key, final AlgorithmType algorithm) throws Exception {
        final Cipher cipher = Cipher.getInstance(algorithm.toString());
        cipher.init(Cipher.DECRYPT_MODE, toKey(key, algorithm));

        // A fresh Cipher is created on each call, so no cipher state is shared between calls.
        return cipher.doFinal(data);
    }

    protected static byte[] encrypt(final byte[] data, final String key, final AlgorithmType algorithm) throws Exception {
        final Cipher cipher = Cipher.getInstance(algorithm.toString());
        cipher.init(Cipher.ENCRYPT_MODE, toKey(key, algorithm));

        return cipher.doFinal(data);
    }
}
