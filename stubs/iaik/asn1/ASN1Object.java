package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

// Stand-in for the maker's crypto toolkit (not the real one): base of the ASN.1 values, encoded
// through BouncyCastle's ASN.1 classes.

public abstract class ASN1Object {
	/** byte[] (BIT STRING, OCTET STRING), Boolean, BigInteger or ASN1Object[] (SEQUENCE) */
	public abstract Object getValue();

	public abstract ASN getAsnType();

	abstract ASN1Primitive toASN1Primitive();
}
