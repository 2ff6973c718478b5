/*
 * Unit tests for the license package: reading each license format fails when the test has done no
 * key setup, empty or malformed input yields the expected error codes, and the hash, INI reader
 * and control-policy checks behave as pinned here.
 */
package com.kd.tenant.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class LicenseTest {

    /**
     * Every reader is expected to throw, and the cache AES helper to return null from both encrypt
     * and decrypt rather than throw.
     */
    @Test
    void withoutKeyStoreEveryFormatIsRefused() throws Exception {
        // well-formed REG value: hex of Base64 of one 128-byte block, its length, a 16-char hash tail
        String base64 = Base64.getEncoder().encodeToString(new byte[128]);
        String value = Hex.encodeHexString(base64.getBytes(StandardCharsets.US_ASCII)) + "0128" + "0123456789abcdef";
        assertThrows(Exception.class, () -> LicenseUtil.decrypt("LicenseID", value, false));
        assertThrows(Exception.class, () -> new LicenseImpl("[App]\nLicenseID=" + value).readLicense());
        assertThrows(Exception.class, () -> new LicenseV2Impl("{\"data\":\"x\",\"sign\":\"y\"}").readLicense());
        assertThrows(Exception.class, () -> new LicenseKBCImpl("{\"license\":\"{}\",\"sign\":\"y\"}").readLicense());
        assertThrows(Exception.class,
                () -> new LicenseKBCV2Impl("{\"license\":\"x\",\"sign\":\"y\",\"secretKey\":\"k\"}").readLicense());
        assertNull(new AESCryptoAlgorithmCache().encrypt(new byte[]{1}));
        assertNull(new AESCryptoAlgorithmCache().decrypt(new byte[16]));
    }

    /**
     * Empty content gives 1001 for the INI-based reader but 1000 for the V2 and KBC readers; a
     * null value decrypts to an empty string, while a value holding only the 16-char tail is
     * refused.
     */
    @Test
    void emptyContentAndMalformedValuesGiveErrorCodes() throws Exception {
        assertEquals(1001, assertThrows(LicenseFileErrorException.class, () -> new LicenseImpl("")).getCode());
        assertEquals(1000, assertThrows(LicenseFileErrorException.class, () -> new LicenseV2Impl("")).getCode());
        assertEquals(1000, assertThrows(LicenseFileErrorException.class, () -> new LicenseKBCImpl(null)).getCode());
        assertEquals("", LicenseUtil.decrypt("Counter", null, false));
        assertThrows(LicenseFileErrorException.class, () -> LicenseUtil.decrypt("Counter", "0123456789abcdef", false));
        // cipher length 0100 is no multiple of 128
        assertEquals(1000, assertThrows(LicenseFileErrorException.class,
                () -> LicenseUtil.decrypt("Counter", "41414141" + "0100" + "0123456789abcdef", false)).getCode());
    }

    /**
     * Pins the MD5 of abc to the standard test vector, showing hash returns lowercase hex.
     */
    @Test
    void hashIsHexOfMd5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LicenseUtil.hash("abc"));
    }

    /**
     * Lines starting with ; are comments, blank lines are skipped, and a value is split at its
     * first equals sign, so AB=C survives; a key before any section or a line without = is
     * rejected.
     */
    @Test
    void iniFileReadsSectionsAndRejectsBadLines() throws Exception {
        IniFile ini = new IniFile(in("; comment\n[App]\nCounter=AB=C\n\n[Other]\nx=1\n"));
        assertEquals("AB=C", ini.getSection("App").get("Counter"));
        assertEquals(2, ini.getSections().size());
        assertThrows(InvalidFormatException.class, () -> new IniFile(in("x=1\n[App]\n")));
        assertThrows(InvalidFormatException.class, () -> new IniFile(in("[App]\nnoequals\n")));
    }

    /**
     * Matching trims and ignores case, null gives false, and one policy name does not match
     * another.
     */
    @Test
    void controlPolicyMatchesTrimmedIgnoringCase() {
        assertTrue(ControlPolicy.isByRegistUsers(" register "));
        assertTrue(ControlPolicy.isBySubsystem("SUBSYSTEM"));
        assertFalse(ControlPolicy.isByModule(null));
        assertFalse(ControlPolicy.isBySolution("Module"));
    }

    /**
     * ISO-8859-1 turns each char into exactly one byte.
     */
    private static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
