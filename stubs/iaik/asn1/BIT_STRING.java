package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

// Stand-in for the maker's crypto toolkit (not the real one): ASN.1 BIT STRING, hands on to
// BouncyCastle's DERBitString.

public class BIT_STRING extends ASN1Object {
	protected byte[] bytes_;

	protected int padBits_;

	BIT_STRING(byte[] bytes, int padBits) {
		this.bytes_ = bytes;
		this.padBits_ = padBits;
	}

	public Object getValue() {
		return this.bytes_;
	}

	public ASN getAsnType() {
		return ASN.BIT_STRING;
	}

	/**
	 * The bits as '0'/'1' characters, bit 0 first (RFC 5280 numbering: for keyUsage character 5
	 * is keyCertSign).
	 */
	public String getBinaryString() {
		StringBuffer bits = new StringBuffer();
		for (int i = 0; i < this.bytes_.length * 8 - this.padBits_; i++) {
			bits.append((this.bytes_[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
		}
		return bits.toString();
	}

	ASN1Primitive toASN1Primitive() {
		return new DERBitString(this.bytes_, this.padBits_);
	}
}
