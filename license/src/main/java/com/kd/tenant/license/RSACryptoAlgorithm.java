/*
 * Performs RSA with raw public-key parts unpacked from a Base64 string, keeping one cipher for
 * decryption and one for encryption. Decryption works block by block and joins the output.
 */
package com.kd.tenant.license;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class RSACryptoAlgorithm implements CryptoAlgorithm {

    private Cipher decryptCipher;

    private Cipher encryptCipher;

    private static final int BLOCK_SIZE = 128;

    private static final Log LOGGER = LogFactory.getLog(RSACryptoAlgorithm.class);

    public RSACryptoAlgorithm(final String pubkey) {
        try {
            final byte[] base64key = Base64.getDecoder().decode(pubkey);
            // The Base64 layer yields text that Utils.decode turns into the key bytes.
            final String encodekey = new String(base64key, Charset.defaultCharset());
            final byte[] key = Utils.decode(encodekey);
            // first 128 bytes hold the modulus, the next 128 the exponent
            final byte[] modulus = Utils.arrayCopyOfRange(key, 0, 128);
            final byte[] exponent = Utils.arrayCopyOfRange(key, 128, 256);

            // Signum 1 reads each part as an unsigned number.
            final BigInteger m = new BigInteger(1, modulus);
            final BigInteger e = new BigInteger(1, exponent);

            this.decryptCipher = getCipherByPublicKey(e, m, true);
            this.encryptCipher = getCipherByPublicKey(e, m, false);
        } catch (Exception e) {
            // On failure the error is only logged, and both ciphers stay null.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public byte[] encrypt(final byte[] bytes) {
        try {
            return this.encryptCipher.doFinal(bytes);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Errors are logged and reported as a null result.
            return null;
        }
    }

    @Override
    public byte[] decrypt(final byte[] bytes) {
        byte[] decoded = null;
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream(64)) {
            final int blockSize = 128;
            int i = 0;
            // Input is processed in 128-byte blocks, each decrypted by its own doFinal call and
            // appended; e.g. 256 bytes runs i = 0 and 1, giving two blocks.
            for (int inputLen = bytes.length; inputLen - i * blockSize > 0; ++i) {
                final byte[] srcbyte = this.decryptCipher.doFinal(bytes, i * blockSize, blockSize);
                bout.write(srcbyte);
            }
            decoded = bout.toByteArray();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        // Null when any block fails, since decoded is assigned only after the loop finishes.
        return decoded;
    }

    public static Cipher getCipherByPublicKey(final BigInteger e, final BigInteger m, final boolean isDecrypt)
        throws Exception {
        // RSAPublicKeySpec takes the modulus first and the exponent second.
        final RSAPublicKeySpec rsakey = new RSAPublicKeySpec(m, e);
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        final Key publicKey = keyFactory.generatePublic(rsakey);

        Cipher cipher = null;
        try {
            final String instance = Utils.getCipherInstance("RSA", "ECB", "pkcs1padding");
            cipher = Cipher.getInstance(instance);
            if (isDecrypt) {
                // Mode 2 is Cipher.DECRYPT_MODE and mode 1 is Cipher.ENCRYPT_MODE.
                cipher.init(2, publicKey);
            } else {
                cipher.init(1, publicKey);
            }
        } catch (Exception ex) {
            // Failures in key generation propagate, while failures in cipher setup are logged and
            // return null.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }

        return cipher;
    }
}
