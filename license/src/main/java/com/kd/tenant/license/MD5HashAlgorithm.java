/*
 * Hashes a byte array with MD5, taking the digest name through Utils.getCipherInstance, and
 * returns the digest bytes.
 */
package com.kd.tenant.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5HashAlgorithm implements HashAlgorithm {

    @Override
    public byte[] hash(final byte[] bytes) throws NoSuchAlgorithmException {
        final MessageDigest md5 = MessageDigest.getInstance(Utils.getCipherInstance("MD5"));
        md5.update(bytes);
        return md5.digest();
    }

}
