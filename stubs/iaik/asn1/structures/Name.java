package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

// Stand-in for the maker's crypto toolkit (not the real one): a distinguished name, handed on to
// the JDK's X500Principal.

public class Name implements Principal {
	protected X500Principal principal_;

	public Name(X500Principal principal) {
		this.principal_ = principal;
	}

	public String getName() {
		return getRFC2253String();
	}

	public String getRFC2253String() {
		return this.principal_.getName(X500Principal.RFC2253);
	}

	/**
	 * Equal to any principal (a Name, a certificate's subject or issuer) with the same DN.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof Principal)) {
			return false;
		}
		try {
			return this.principal_.equals(new X500Principal(((Principal)other).getName()));
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	public int hashCode() {
		return this.principal_.hashCode();
	}
}
