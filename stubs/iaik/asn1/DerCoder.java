/*
 * Only BOOLEAN, INTEGER, BIT STRING, OCTET STRING and SEQUENCE decode in this stub, and other
 * types throw IOException, unlike the toolkit's DerCoder, which handles them.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

// Stand-in for the maker's crypto toolkit (not the real one): decodes DER through BouncyCastle's
// ASN1Primitive.fromByteArray into the stand-in types.

public class DerCoder {
	public static ASN1Object decode(byte[] encoding) throws IOException {
		return toASN1Object(ASN1Primitive.fromByteArray(encoding));
	}

	static ASN1Object toASN1Object(ASN1Primitive primitive) throws IOException {
		if (primitive instanceof ASN1Boolean) {
			return new BOOLEAN(((ASN1Boolean)primitive).isTrue());
		}
		else if (primitive instanceof ASN1Integer) {
			return new INTEGER(((ASN1Integer)primitive).getValue());
		}
		else if (primitive instanceof ASN1BitString) {
			ASN1BitString bits = (ASN1BitString)primitive;
			return new BIT_STRING(bits.getBytes(), bits.getPadBits());
		}
		else if (primitive instanceof ASN1OctetString) {
			return new OCTET_STRING(((ASN1OctetString)primitive).getOctets());
		}
		else if (primitive instanceof ASN1Sequence) {
			ASN1Sequence bcSequence = (ASN1Sequence)primitive;
			SEQUENCE sequence = new SEQUENCE();
			for (int i = 0; i < bcSequence.size(); i++) {
				sequence.addComponent(toASN1Object(bcSequence.getObjectAt(i).toASN1Primitive()));
			}
			return sequence;
		}
		throw new IOException("ASN.1 type not supported by the stand-in: " + primitive.getClass().getName());
	}
}
