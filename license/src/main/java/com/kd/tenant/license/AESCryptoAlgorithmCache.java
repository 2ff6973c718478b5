/*
 * Encrypts and decrypts byte arrays with AES under a key that is rebuilt on every call from a seed
 * string supplied by the key factory for LicenseType.CACHE. Both directions share getPrivateKey,
 * so a ciphertext can be read back only while that seed, and the default charset used to turn it
 * into bytes, stay the same. Failures are logged and reported as a null result.
 */
package com.kd.tenant.license;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class AESCryptoAlgorithmCache
    implements CryptoAlgorithm
{
    private static final Log LOGGER = LogFactory.getLog(AESCryptoAlgorithmCache.class);

    public byte[] encrypt(byte[] content)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(Utils.getCipherInstance("AES"));
            // Mode 1 is Cipher.ENCRYPT_MODE; the key is derived fresh for this call rather than
            // kept in a field.
            cipher.init(1, getPrivateKey());
            return cipher.doFinal(content);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // Reached only after a step above threw; callers must handle null here, whereas
        // AESCryptoAlgorithmKBC returns an empty array.
        return null;
    }

    public byte[] decrypt(byte[] content)
    {
        try
        {
            Cipher cipher = Cipher.getInstance(Utils.getCipherInstance("AES"));
            // Mode 2 is Cipher.DECRYPT_MODE; the input is passed to doFinal as raw ciphertext with
            // no Base64 decoding.
            cipher.init(2, getPrivateKey());
            return cipher.doFinal(content);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    private SecretKeySpec getPrivateKey()
            throws Exception
    {
        String privateKey = LicenseKeyHelper.getKeyFactory(LicenseType.CACHE).getDec();

        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        // Seeding before the generator produces any output makes the derived key follow the seed,
        // so encrypt and decrypt reach the same key; the seed bytes depend on the JVM default
        // charset.
        secureRandom.setSeed(privateKey.getBytes(Charset.defaultCharset()));
        kgen.init(secureRandom);
        SecretKey secretKey = kgen.generateKey();
        byte[] enCodeFormat = secretKey.getEncoded();
        return new SecretKeySpec(enCodeFormat, "AES");
    }
}
