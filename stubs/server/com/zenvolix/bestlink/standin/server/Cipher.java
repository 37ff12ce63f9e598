// Stand-in for the back-end's side of the app's transport cipher (the counterpart of HttpKit.encrypt and
// the response decoder): AES/ECB/PKCS5Padding, key = MD5 of BuildConfig.APP_SECRET (UTF-8), cipher text
// as URL-safe Base64 without padding or line breaks.
package com.zenvolix.bestlink.standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.spec.SecretKeySpec;

public final class Cipher {
    private static SecretKeySpec key;

    private Cipher() {}

    private static synchronized SecretKeySpec key() throws Exception {
        if (key == null) {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest(com.zenvolix.bestlink.BuildConfig.APP_SECRET.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(md5, "AES");
        }
        return key;
    }

    public static String encrypt(String text) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
            return Base64.getUrlEncoder().withoutPadding().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(javax.crypto.Cipher.DECRYPT_MODE, key());
            return new String(c.doFinal(Base64.getUrlDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a cipher text", e);
        }
    }
}
