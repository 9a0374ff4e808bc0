package com.ericsson.snmp;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class PasswordUtil {
    private static final String ALGO = "DES";
    private static final String CIPHER = "DES/ECB/PKCS5Padding";
    private static final String BASE64_KEY = "aOxzicuzwaE=";

    /**
     * Private constructor to prevent instantiate.
     */
    private PasswordUtil() {
    }

    /**
     * Encrypt the given text with internal defined key.
     *
     * @param text Password in plain text.
     * @return Base64 encoded encrypted text.
     * @throws Exception Invalid key or invalid config.
     */
    public static String encrypt(final String text) throws Exception {
        if (text == null) {
            throw new IllegalArgumentException("Text parameter could not be null.");
        }
        final byte[] plainText = text.getBytes();
        final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        return DatatypeConverter.printBase64Binary(cipher.doFinal(plainText));
    }

    /**
     * Decrypt the given Base64 encrypted text.
     *
     * @param text Encrypted password in Base64.
     * @return Plain text.
     * @throws Exception Invalid key or invalid config.
     */
    public static String decrypt(final String text) throws Exception {
        if (text == null) {
            throw new IllegalArgumentException("Text parameter could not be null.");
        }
        final byte[] encrypted = DatatypeConverter.parseBase64Binary(text);
        final Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        final byte[] plainText = cipher.doFinal(encrypted);
        return new String(plainText);
    }

    /**
     * Get cipher object.
     *
     * @param mode Cipher mode, passed to {@link Cipher#init(int, java.security.Key)}.
     * @return {@link Cipher} object.
     * @throws Exception Invalid key or invalid config.
     */
    private static Cipher getCipher(final int mode) throws Exception {
        final SecretKeySpec key = getKey();
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, key);
        return cipher;
    }

    /**
     * Create key spec from Base64 key.
     *
     * @return Key spec.
     */
    private static SecretKeySpec getKey() {
        final byte[] rawKey = DatatypeConverter.parseBase64Binary(BASE64_KEY);
        return new SecretKeySpec(rawKey, ALGO);
    }

    /**
     * Generate random key.
     *
     * @return Base64 key.
     * @throws Exception If the key generator is not available.
     */
    public static String genRandomKey() throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance(ALGO);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        return DatatypeConverter.printBase64Binary(raw);
    }
}
