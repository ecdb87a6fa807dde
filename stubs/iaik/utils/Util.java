package iaik.utils;

import java.util.Base64;

// Stand-in for the maker's crypto toolkit (not the real one): base64 handed on to
// java.util.Base64, plus hex parsing.

public class Util {
	/**
	 * Base64 with MIME line breaks ("\r\n" after every 76 characters).
	 */
	public static byte[] Base64Encode(byte[] data) {
		return Base64.getMimeEncoder().encode(data);
	}

	/**
	 * The bytes of the hex pairs in <code>hex</code>; other characters (such as the '\' of
	 * RFC 2253 escapes "\C3\A4") are skipped.
	 */
	public static byte[] toByteArray(String hex) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < hex.length(); i++) {
			if ("0123456789abcdefABCDEF".indexOf(hex.charAt(i)) >= 0) {
				digits.append(hex.charAt(i));
			}
		}
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
