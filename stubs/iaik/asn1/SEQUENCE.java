package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

// Stand-in for the maker's crypto toolkit (not the real one): ASN.1 SEQUENCE, hands on to
// BouncyCastle's DERSequence.

public class SEQUENCE extends ASN1Object {
	protected List components_ = new ArrayList();

	public SEQUENCE() {
	}

	public void addComponent(ASN1Object component) {
		this.components_.add(component);
	}

	public int countComponents() {
		return this.components_.size();
	}

	public ASN1Object getComponentAt(int index) {
		return (ASN1Object)this.components_.get(index);
	}

	public Object getValue() {
		return this.components_.toArray(new ASN1Object[0]);
	}

	public ASN getAsnType() {
		return ASN.SEQUENCE;
	}

	ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (int i = 0; i < this.components_.size(); i++) {
			vector.add(getComponentAt(i).toASN1Primitive());
		}
		return new DERSequence(vector);
	}
}
