package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

/**
 * Abstract AlgorithmFactory. This class can call digest, canonicalization and
 * signature algorithms, or transforms by their corresponding URIs.
 * 
 * Override this class to provide algorithms not included in the IXSIL library.
 */
public abstract class AlgorithmFactory
{  
//------------------------------------------------------------------------------
//Abstract Methods
//------------------------------------------------------------------------------
    /**
     * Create an instance of a digest algorithm by its URI. If the instance
     * could not be created an exception will be thrown.
     * @param algorithmURI The URI of the digest algorithm
     * @return The DigestAlgorithm object
     * @throws AlgorithmFactoryException
     */
    public abstract DigestAlgorithm createDigestAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;
    
    /**
     * Create an instance of a canonicalization algorithm by its URI. If the instance
     * could not be created an exception will be thrown.
     * @param algorithmURI The URI of the canonicalization algorithm
     * @return The CanonicalizationAlgorithm object
     * @throws AlgorithmFactoryException
     */
    public abstract CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;

    /**
     * Create an instance of a signature algorithm by its URI. If the instance
     * could not be created an exception will be thrown.
     * @param algorithmURI The URI of the signature algorithm
     * @return The SignatureAlgorithm object
     * @throws AlgorithmFactoryException
     */
    public abstract SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI) throws AlgorithmFactoryException;
    
    /**
     * Create an instance of a transform by its URI. If the instance could not
     * be created an exception will be thrown.
     * @param algorithmURI The URI of the transform
     * @return The Transform object
     * @throws AlgorithmFactoryException
     */
    public abstract Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException;
    
//------------------------------------------------------------------------------
//Static Factory methods
//------------------------------------------------------------------------------
	/**
	 * Call this method to get a new instance of this class. The concrete instance
	 * type is defined by the init property "AlgorithmFactory.ImplementingClass".
	 * @return The instance of AlgorithmFactory
	 * @throws AlgorithmFactoryException
	 */
	public static AlgorithmFactory createFactory() throws AlgorithmFactoryException
	{
	    // Any failure, whether a missing property, an unknown class, no public no-arg constructor
	    // or a class that is not an AlgorithmFactory, is wrapped in the same
	    // AlgorithmFactoryException.
	    try
	    {
	        String className = IXSILInit.getInitProperty("AlgorithmFactory.ImplementingClass");
	        // The class needs a public no-arg constructor, and each call returns a new instance
	        // with no caching.
	        return (AlgorithmFactory) Class.forName(className).newInstance();
	    }
	    catch (Exception e)
	    {
	        throw new AlgorithmFactoryException("AlgorithmFactory.01", e);
	    }
	}
}
