package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract algorithm class. Contains information about concrete algorithm URI. 
 * Allows to get an element that represents the algorithm, e.g. a ds:DigestMethod
 * element.
 */
public abstract class Algorithm
{	
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
	/**
	 * The URI of the algorithm
	 */
	protected URI uri_;
	
//------------------------------------------------------------------------------
//Methods
//------------------------------------------------------------------------------	
    /**
     * Get the URI of the algorithm
     * @return The URI of this algorithm
     */
    public URI getURI()
    {
        // May be null if neither a constructor nor setURI has set it; toElement implementations
        // check for that.
        return this.uri_;
    }

    /**
     * Set the URI of the algorithm
     * @param uri The URI of this algorithm
     */
    public void setURI(URI uri)
    {
        // A null URI is rejected here, so setURI can never clear the field back to null.
        Utils.checkArgForNull(uri, "uri");
        this.uri_ = uri;
    }
    
    /**
     * Set the algorithm parameters if there are any. The default implementation
     * just ignores the parameters. Algorithms that require parameters must 
     * override this method.
     * @param algorithmElement The element representing the algorithm, e.g. ds:Transform
     * @throws AlgorithmException
     */
    public void setParameters(Element algorithmElement) throws AlgorithmException
    {
        //do nothing, algorithms which require parameters must override this method
    }
    
    /**
     * Get the element containing all information about the algorithm. The 
     * information returned is dependent on the algorithm, but contains at least
     * the algorithm URI (in the Algorithm attribute). 
     * @param signatureDOMDoc The DOM document, the returned element belongs to (for creating the element)
     * @return The element that represents the algorithm (e.g. a DigestMethod element)
     * @throws AlgorithmException
     */
    public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;
}
