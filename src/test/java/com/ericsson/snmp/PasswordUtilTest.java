/*
 * Checks PasswordUtil in both directions: encrypt output differs from its input and decrypts back
 * to it, and null is refused by both methods. genRandomKey must return Base64 text of 8 bytes that
 * differs between calls.
 */
package com.ericsson.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.Test;

public class PasswordUtilTest {

    @Test
    public void decryptGivesBackWhatEncryptHid() throws Exception {
        final String encrypted = PasswordUtil.encrypt("authpass1");
        assertNotEquals("authpass1", encrypted);
        assertEquals("authpass1", PasswordUtil.decrypt(encrypted));
    }

    @Test
    public void rejectsNullText() {
        assertThrows(IllegalArgumentException.class, () -> PasswordUtil.encrypt(null));
        assertThrows(IllegalArgumentException.class, () -> PasswordUtil.decrypt(null));
    }

    @Test
    public void rejectsTextThatEncryptDidNotMake() {
        // Input that decodes as Base64 but was not made by encrypt must fail with a security
        // exception instead of returning text.
        assertThrows(GeneralSecurityException.class, () -> PasswordUtil.decrypt("bm55WUThB4C1mDMcDP=="));
    }

    @Test
    public void generatesRandomDesKeys() throws Exception {
        final String key = PasswordUtil.genRandomKey();
        assertEquals(8, Base64.getDecoder().decode(key).length);
        assertNotEquals(key, PasswordUtil.genRandomKey());
    }
}
