package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

// Stand-in for the maker's crypto toolkit (not the real one): a DER-encoded SEQUENCE, decoded by
// DerCoder and encoded in strict DER by BouncyCastle.

public class ASN1 {
	protected ASN1Object object_;

	public ASN1(byte[] encoding) throws IOException {
		this.object_ = DerCoder.decode(encoding);
	}

	public ASN1(ASN1Object object) {
		this.object_ = object;
	}

	public ASN1Object getComponentAt(int index) {
		return ((SEQUENCE)this.object_).getComponentAt(index);
	}

	public byte[] toByteArray() throws IOException {
		return this.object_.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}
}
