package iaik.ixsil.init;

/**
 * Constants used throughout the library.
 */
public class IXSILConstants
{
	/**
	 * The line separator of the platform.
	 */
	public static final String NL_ = System.getProperty( "line.separator" );

	/**
	 * The namespace URI of the unqualified attributes of XML Signature elements (Id, URI, Type,
	 * Algorithm, MimeType, Encoding). It is null, since only a null namespace URI finds these
	 * attributes with the namespace aware DOM methods in a parsed document.
	 */
	public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_ = null;
}
