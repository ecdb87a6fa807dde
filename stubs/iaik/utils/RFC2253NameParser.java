package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

// Stand-in for the maker's crypto toolkit (not the real one): parses an RFC 2253 DN, handed on to
// the JDK's X500Principal.

public class RFC2253NameParser {
	protected String name_;

	public RFC2253NameParser(String name) {
		this.name_ = name;
	}

	public Name parse() throws RFC2253NameParserException {
		try {
			return new Name(new X500Principal(this.name_));
		}
		catch (IllegalArgumentException e) {
			throw new RFC2253NameParserException(e.getMessage());
		}
	}
}
