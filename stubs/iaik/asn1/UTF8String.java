package iaik.asn1;

import java.nio.charset.StandardCharsets;

// Stand-in for the maker's crypto toolkit (not the real one): UTF-8 decoding, handed on to the JDK.

public class UTF8String {
	public static String getStringFromUTF8Encoding(byte[] encoding) {
		return new String(encoding, StandardCharsets.UTF_8);
	}
}
