/*
 * Single-method digest contract that may throw NoSuchAlgorithmException when the algorithm is
 * unavailable.
 */
package com.kd.tenant.license;

import java.security.NoSuchAlgorithmException;

public abstract interface HashAlgorithm
{
    public abstract byte[] hash(byte[] bytes)
            throws NoSuchAlgorithmException;
}
