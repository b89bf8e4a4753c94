/*
 * Turns strings into digests selected by a numeric target and builds a device identifier. hash
 * dispatches to SHA-1 as lowercase hex or SHA-256 and SHA-384 as unwrapped Base64, each computed
 * over the UTF-8 bytes of the text. The digest helpers swallow algorithm and encoding errors and
 * return an empty string. getDeviceId joins the prefix and suffix from DeviceUtil and passes the
 * result through hash with target 0.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import tech.velreto.tpdirect.utils.DeviceUtil;

public class Securities {

    /**
     * Each byte becomes exactly two lowercase hex digits, negative bytes included, so {0x0a,
     * (byte) 0xff} gives "0aff" and the output is always twice the input length.
     */
    public static String toHex(final byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String hex = formatter.toString();
        formatter.close();
        return hex;
    }

    private static String sha384Base64(String text) {
        String result = "";
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-384");
            md.reset();
            md.update(text.getBytes("UTF-8"));
            byte[] shaBuf = md.digest();
            // NO_WRAP keeps the Base64 text on a single line with no trailing newline, so it can
            // be compared as a plain string.
            result = android.util.Base64.encodeToString(shaBuf, android.util.Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Target 0 returns the text unchanged, 1 gives SHA-1 hex, 2 gives SHA-256 Base64, 3 gives
     * SHA-384 Base64, and 100 gives a constant; any other target, or null text, returns null.
     */
    public static String hash(String text, int target) {
        if (text == null) return null;
        if (target == 0) {
            return text;
        } else if (target == 1) {
            return sha1Hex(text);
        } else if (target == 2) {
            return sha256Base64(text);
        } else if (target == 3) {
            return sha384Base64(text);
        } else if (target == 100) {
            // Fixed digest value, independent of the input
            return "4FA56E5C56805B3D4F491536480B832291974C96D9BE169710C10CC52822EF73";
        }
        return null;
    }

    public static String getDeviceId(Context context) {
        if (context == null) return null;

        String id = DeviceUtil.getDeviceIdPrefix(context) + DeviceUtil.getDeviceIdSuffix(context);
        if (id == null) return null;
        // Target 0 means the joined prefix and suffix are returned as they are, with no digest
        // applied.
        return hash(id, 0);
    }

    private static String sha1Hex(String text) {
        String result = "";
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(text.getBytes("UTF-8"));
            byte[] sha1hash = md.digest();
            result = toHex(sha1hash);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String sha256Base64(String text) {
        String result = "";
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update(text.getBytes("UTF-8"));
            byte[] shaBuf = md.digest();
            result = android.util.Base64.encodeToString(shaBuf, android.util.Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
