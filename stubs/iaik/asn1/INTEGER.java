package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

// Stand-in for the maker's crypto toolkit (not the real one): ASN.1 INTEGER, hands on to
// BouncyCastle's ASN1Integer.

public class INTEGER extends ASN1Object {
	protected BigInteger value_;

	public INTEGER(BigInteger value) {
		this.value_ = value;
	}

	public Object getValue() {
		return this.value_;
	}

	public ASN getAsnType() {
		return ASN.INTEGER;
	}

	ASN1Primitive toASN1Primitive() {
		return new ASN1Integer(this.value_);
	}
}
