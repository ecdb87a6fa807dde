package iaik.utils;

// Stand-in for the maker's crypto toolkit (not the real one): thrown when RFC2253NameParser cannot
// parse a DN.

public class RFC2253NameParserException extends Exception {
	public RFC2253NameParserException(String message) {
		super(message);
	}
}
