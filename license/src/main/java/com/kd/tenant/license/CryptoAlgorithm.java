/*
 * Two-way byte transformation; implementations here differ in returning null or an empty array on
 * failure.
 */
package com.kd.tenant.license;

public abstract interface CryptoAlgorithm
{
    public abstract byte[] encrypt(byte[] bytes);

    public abstract byte[] decrypt(byte[] bytes);
}
