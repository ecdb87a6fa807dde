package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

// Stand-in for the maker's crypto toolkit (not the real one): a base64-decoding stream, handed on
// to java.util.Base64's MIME decoder (line breaks and other non-base64 characters are skipped).

public class Base64InputStream extends FilterInputStream {
	/**
	 * @param decode the callers pass true; this stand-in only decodes
	 */
	public Base64InputStream(InputStream in, boolean decode) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
