/*
 * Verifies MD5withRSA signatures against a Base64 X.509 public key.
 */
package com.kd.tenant.license;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

class MD5WithRSAAlgorithm {

    private String publicKey;

    private static final String ALGORITHM = "RSA";

    private static final String SIGN_ALGORITHM = "MD5withRSA";

    private static final String SYSTEM_KEY = "kbc.sk";

    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    MD5WithRSAAlgorithm(final String publicKey) {
        // The kbc.sk system property, when set, overrides the key passed in.
        this.publicKey = System.getProperty(SYSTEM_KEY, publicKey);
    }

    MD5WithRSAAlgorithm(final String licenseSource, final String softwareName) {
        // Here the key comes from the ICRM key factory for the given source and software name.
        this.publicKey = LicenseKeyHelper.getKeyFactory(LicenseType.ICRM).getSign(licenseSource, softwareName);
    }

    boolean verify(final String data, final String sign) throws Exception {
        final Signature signature = Signature.getInstance(Utils.getCipherInstance(SIGN_ALGORITHM));
        signature.initVerify((PublicKey)getPublicKey());
        // Data is signed as UTF-8 bytes and the sign is Base64 text, so both sides must encode the
        // same way for the check to match.
        signature.update(data.getBytes(UTF_8));

        return signature.verify(Base64.decodeBase64(sign.getBytes(UTF_8)));
    }

    private Key getPublicKey() throws Exception {
        final KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        // A fresh key is built from the stored Base64 text on every verify call.
        final byte[] decodedKey = Base64.decodeBase64(this.publicKey.getBytes(UTF_8));
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);

        return keyFactory.generatePublic(keySpec);
    }
}
