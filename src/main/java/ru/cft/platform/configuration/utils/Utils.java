package ru.cft.platform.configuration.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    // AES-128 key of the passwords in the settings file, in hex as `openssl enc -K` takes it.
    private static final String KEY = "5f10d00cece059d6165f4b4e89330497";

    /**
     * Plain password from one encrypted with AES-128-ECB under KEY and written in base64
     */
    public static String decrypt(String encrypted) {
        byte[] key = new byte[KEY.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The password can't be decrypted: " + e.getMessage(), e);
        }
    }
}
