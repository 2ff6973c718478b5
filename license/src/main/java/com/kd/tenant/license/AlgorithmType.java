/*
 * Names of symmetric cipher algorithms; AESCryptoAlgorithmKBC passes AES to SymmetricAlgorithm.
 */
package com.kd.tenant.license;

/**
 * 算法类型
 */
public enum AlgorithmType
{
    DES, DESede, AES, Blowfish, RC2, RC4;

    private AlgorithmType() {}
}
