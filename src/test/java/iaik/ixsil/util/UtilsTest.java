/*
 * Checks Utils' base64 coding, URI.absolutizeURI on a fragment-only reference, and how
 * X509SubjectName normalizes a DN string.
 */
package iaik.ixsil.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.keyinfo.x509.X509SubjectName;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void base64EncodesWithoutCarriageReturnsAndDecodesBack() throws Exception {
		// 300 bytes encode to 400 characters, enough to need breaks under 76-character MIME lines,
		// and the byte cast wraps so all 256 byte values occur.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)i;
		}
		byte[] encoded = Utils.base64Encode(data);
		assertFalse(new String(encoded, "US-ASCII").contains("\r"));
		assertArrayEquals(data, Utils.base64Decode(encoded));
	}

	@Test
	void fragmentOnlyURIIsKeptAloneWhenAbsolutized() throws Exception {
		assertEquals("#frag", URI.absolutizeURI(new URI("http://www.example.org/dir/doc.xml"), new URI("#frag")).toString());
	}

	/**
	 * Surrounding spaces are dropped, the escaped comma stays escaped and the hex-escaped UTF-8
	 * bytes come back as one character; a string with no attribute=value pair throws
	 * KeyProvider.18.
	 */
	@Test
	void subjectNameIsPrintedBackInXMLSignatureSyntax() throws Exception {
		// the trailing escaped space comes back as "\20"
		assertEquals("C=AT,O=Test\\, Inc.,CN=J\u00f6rg\\20",
				new X509SubjectName(" C=AT,O=Test\\, Inc.,CN=J\\C3\\B6rg\\20 ").getSubjectNameString());
		KeyProviderException e = assertThrows(KeyProviderException.class, () -> new X509SubjectName("no DN"));
		assertEquals("KeyProvider.18", e.getMessageId());
	}
}
