package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * Exclusive Canonical XML transform that keeps comments.
 */
public class TransformImplExclusiveCanonicalXMLWithComments extends TransformImplExclusiveCanonicalXML {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

    /**
     * Creates a new <tt>TransformImplExclusiveCanonicalXMLWithComments</tt> with URI
     * <tt>http://www.w3.org/2001/10/xml-exc-c14n#WithComments</tt>.
     */
    public TransformImplExclusiveCanonicalXMLWithComments() {
        try {
            // This overrides the URI set by the superclass constructor, which has already run.
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }

        // This must come after super() has run, or the parent's field initializer would win.
        omitComments_ = false;
    }
}
