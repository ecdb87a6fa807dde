package iaik.asn1;

// Stand-in for the maker's crypto toolkit (not the real one): the ASN.1 types of the stand-in
// objects, one instance per type, so equals compares the type.

public class ASN {
	public static final ASN BOOLEAN = new ASN();
	public static final ASN INTEGER = new ASN();
	public static final ASN BIT_STRING = new ASN();
	public static final ASN OCTET_STRING = new ASN();
	public static final ASN SEQUENCE = new ASN();

	private ASN() {
	}
}
