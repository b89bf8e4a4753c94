package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The cipher of the chat and control server's frames: AES/ECB over UTF-8 JSON, as Base64 text. A
 * null key means the key that the app shares with its chat server.
 */
public class LegacyAesCipher {
    static final String DEFAULT_KEY = "CallTaxi-Sip-Chat-2026";

    public static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, AesCipher.keyOf(key == null ? DEFAULT_KEY : key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Returns "" when the text is not a cipher text of this key. */
    public static String decrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, AesCipher.keyOf(key == null ? DEFAULT_KEY : key));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
