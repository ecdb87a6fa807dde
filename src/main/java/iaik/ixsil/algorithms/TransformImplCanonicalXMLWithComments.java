package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * Canonical XML transform that keeps comments.
 */
public class TransformImplCanonicalXMLWithComments extends TransformImplCanonicalXML {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

    /**
     * Creates a new <tt>TransformImplCanonicalXMLWithComments</tt> with URI
     * <tt>http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments</tt>.
     */
    public TransformImplCanonicalXMLWithComments() {
        try {
            // This replaces the URI the superclass constructor has already set; both constructors
            // run, the parent's first.
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }

        // This must stay after super() has run, because the parent's field initializer would
        // otherwise put it back to true.
        omitComments_ = false;
    }
}
