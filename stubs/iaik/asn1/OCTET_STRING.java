package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

// Stand-in for the maker's crypto toolkit (not the real one): ASN.1 OCTET STRING (the wrapper of
// X509Certificate.getExtensionValue), hands on to BouncyCastle's DEROctetString.

public class OCTET_STRING extends ASN1Object {
	protected byte[] value_;

	OCTET_STRING(byte[] value) {
		this.value_ = value;
	}

	public Object getValue() {
		return this.value_;
	}

	public ASN getAsnType() {
		return ASN.OCTET_STRING;
	}

	ASN1Primitive toASN1Primitive() {
		return new DEROctetString(this.value_);
	}
}
