package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * Canonical XML with comments: like CanonicalizationAlgorithmImplCanonicalXML,
 * but with its own algorithm URI and omitComments set to false.
 * @see iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML#omitComments_
 */
public class CanonicalizationAlgorithmImplCanonicalXMLWithComments extends CanonicalizationAlgorithmImplCanonicalXML
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * The default algorithm URI of Canonical XML algorithm with comments.
     */
    protected static final String DEFAULT_ALGORITHM_URI_
            = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
      
//------------------------------------------------------------------------------
//Constructors
//------------------------------------------------------------------------------
	/**
	 * Create a CanonicalizationAlgorithmImplCanonicalXMLWithComments instance. 
	 * The URI of this algorithm will be set to "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments".
	 */
	public CanonicalizationAlgorithmImplCanonicalXMLWithComments()
	{
	    // This runs after the superclass constructor has set the plain c14n URI, which it then
	    // replaces.
	    try
	    {
	        setURI(new URI(DEFAULT_ALGORITHM_URI_));
	    }
	    catch (URIException e)
	    {
	        // should never occur
	        throw new IXSILRuntimeException("IXSILRuntime.01", e);
	    }
	    
	    // Must stay after the super() call, because the superclass constructor sets omitComments_
	    // to true.
	    this.omitComments_ = false;
	}
}
