package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

// Stand-in for the maker's crypto toolkit (not the real one): ASN.1 BOOLEAN, hands on to
// BouncyCastle's ASN1Boolean.

public class BOOLEAN extends ASN1Object {
	protected boolean value_;

	BOOLEAN(boolean value) {
		this.value_ = value;
	}

	public Object getValue() {
		return Boolean.valueOf(this.value_);
	}

	public ASN getAsnType() {
		return ASN.BOOLEAN;
	}

	ASN1Primitive toASN1Primitive() {
		return ASN1Boolean.getInstance(this.value_);
	}
}
