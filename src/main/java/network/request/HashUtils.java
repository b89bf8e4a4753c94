/*
 * Hashes a string with a method chosen by number, and builds a device string from the serial and
 * the Android id. hashByAlgorithm sends 0 to the input unchanged, 1 to SHA-1 hex, 2 and 3 to
 * SHA-256 and SHA-384 in Base64 without line wraps, and 100 to a fixed string; any other number
 * yields null. deviceHash uses method 0, so it returns the joined identifiers as they are.
 */
package network.request;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import devicemanager.DeviceInfo;

public abstract class HashUtils {
	public static String deviceHash(Context context) {
		if(context == null)
			return null;
		String data = DeviceInfo.getSerial(context)+DeviceInfo.getAndroidId(context);
		if (data == null) return null;
		return hashByAlgorithm(data, 0);
	}

	/**
	 * On a digest or encoding exception, the stack trace is printed and the initial empty result
	 * is returned instead of throwing. The two Base64 variants behave the same way.
	 */
	private static String sha1Hex(String s) {
		String hex = "";
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(s.getBytes("UTF-8"));
			byte[] hexBytes = sha1.digest();
			hex = toHex(hexBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hex;
	}

	public static String hashByAlgorithm(String s, int algorithm) {
		if(s == null)
			return null;
		if(algorithm == 0)
			return s;
		if(algorithm == 1)
			return sha1Hex(s);
		if(algorithm == 2)
			return sha256Base64(s);
		if(algorithm == 3)
			return sha384Base64(s);
		if(algorithm == 100)
			return "YOUR_FIXED_HASH_VALUE";
		return null;
	}

	public static String toHex(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			// Each byte becomes two zero-padded lowercase hex digits. A negative byte such as -1
			// prints as ff, because %x formats a byte as its unsigned value.
			formatter.format("%02x", b);
		}
		String hex = formatter.toString();
		formatter.close();
		return hex;
	}

	private static String sha256Base64(String s) {
		String hex = "";
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			md.reset();
			md.update(s.getBytes("UTF-8"));
			byte[] hexBytes = md.digest();
			// NO_WRAP keeps the output on one line with no trailing newline.
			hex = Base64.encodeToString(hexBytes,Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hex;
	}

	private static String sha384Base64(String s) {
		String hex = "";
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-384");
			md.reset();
			md.update(s.getBytes("UTF-8"));
			byte[] hexBytes = md.digest();
			hex = Base64.encodeToString(hexBytes,Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hex;
	}
}
