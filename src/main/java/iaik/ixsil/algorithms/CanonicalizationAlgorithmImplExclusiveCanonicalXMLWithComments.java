package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

/**
 * Exclusive Canonical XML with comments: like 
 * CanonicalizationAlgorithmImplExclusiveCanonicalXML, but with its own
 * algorithm URI and omitComments set to false.
 * @see iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXML#omitComments_
 */
public class CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments extends CanonicalizationAlgorithmImplExclusiveCanonicalXML
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * The default algorithm URI of Exclusive Canonical XML algorithm with comments.
     */
    protected static final String DEFAULT_ALGORITHM_URI_
            = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
      
//------------------------------------------------------------------------------
//Constructors
//------------------------------------------------------------------------------
	/**
	 * Create a CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments instance. 
	 * The URI of this algorithm will be set to "http://www.w3.org/2001/10/xml-exc-c14n#WithComments".
	 */
	public CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments()
	{
	    // Replaces the exc-c14n URI that the superclass constructor set.
	    try
	    {
	        setURI(new URI(DEFAULT_ALGORITHM_URI_));
	    }
	    catch (URIException e)
	    {
	        // should never occur
	        throw new IXSILRuntimeException("IXSILRuntime.01", e);
	    }
	    
	    // Must follow the super() call, because the superclass constructor sets omitComments_ to
	    // true. The inclusive prefixes stay null.
	    this.omitComments_ = false;
	}
}
