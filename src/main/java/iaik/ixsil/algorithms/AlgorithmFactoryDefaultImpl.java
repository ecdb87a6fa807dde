package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmFactoryException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

/**
 * Default implementation of the AlgorithmFactory. This class can call digest, 
 * canonicalization and signature algorithms, or transforms by their corresponding 
 * URIs.
 * 
 * @see iaik.ixsil.algorithms.AlgorithmFactory
 */
public class AlgorithmFactoryDefaultImpl extends AlgorithmFactory
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * Prefix for digest algorithm properties.
     */
    protected static final String DIGEST_PREFIX_ = "Digest.";
    
    /**
     * Prefix for signature algorithm properties.
     */
    protected static final String SIGNATURE_PREFIX_ = "Signature.";

    /**
     * Prefix for canonicalization algorithm properties.
     */
    protected static final String C14N_PREFIX_ = "Canonicalization.";
    
    /**
     * Prefix for transform properties.
     */
    protected static final String TRANSFORM_PREFIX_ = "Transform.";
    
//------------------------------------------------------------------------------
//AlgorithmFactory Implementation
//------------------------------------------------------------------------------  
    /**
     * Create an instance of a digest algorithm by its URI. If the instance
     * could not be created an exception will be thrown. The implementing class
     * is looked up in the algorithm properties by the prefixed URI.
     * 
     * @param algorithmURI The URI of the digest algorithm
     * @return The DigestAlgorithm object
     * @throws AlgorithmFactoryException
     * @see iaik.ixsil.algorithms.AlgorithmFactory#createDigestAlgorithm(URI)
     */
    public DigestAlgorithm createDigestAlgorithm(URI algorithmURI) throws AlgorithmFactoryException
    {
        // Checked before the try block, so a null URI is not wrapped as AlgorithmFactory.02 by the
        // catch below.
        Utils.checkArgForNull(algorithmURI, "algorithmURI");
        try
        {
	        String algorithmClass = IXSILInit.getAlgorithmProperty(DIGEST_PREFIX_ + algorithmURI.toString());
	        DigestAlgorithm algorithm = (DigestAlgorithm) Class.forName(algorithmClass).newInstance();
	        // Overrides whatever default URI the constructor set, so the instance reports the URI
	        // it was looked up by.
	        algorithm.setURI(algorithmURI);
	        return algorithm; 
        }
        catch (Exception e)
        {
            // Safe to call here because algorithmURI was already checked for null above.
            Object[] params = {algorithmURI.toString()};
            throw new AlgorithmFactoryException("AlgorithmFactory.02", params, e);
        }
    }
    
    /**
     * Create an instance of a canonicalization algorithm by its URI. If the instance
     * could not be created an exception will be thrown. The implementing class
     * is looked up in the algorithm properties by the prefixed URI.
     * 
     * @param algorithmURI The URI of the canonicalization algorithm
     * @return The CanonicalizationAlgorithm object
     * @throws AlgorithmFactoryException
     * @see iaik.ixsil.algorithms.AlgorithmFactory#createCanonicalizationAlgorithm(URI)
     */
    public CanonicalizationAlgorithm createCanonicalizationAlgorithm(URI algorithmURI) throws AlgorithmFactoryException
    {
        Utils.checkArgForNull(algorithmURI, "algorithmURI");
        try
        {
	        // Looked up under the "Canonicalization." prefix, so a URI registered only as a
	        // transform is not found here.
	        String algorithmClass = IXSILInit.getAlgorithmProperty(C14N_PREFIX_ + algorithmURI.toString());
	        CanonicalizationAlgorithm algorithm = (CanonicalizationAlgorithm) Class.forName(algorithmClass).newInstance();
	        algorithm.setURI(algorithmURI);
	        return algorithm; 
        }
        catch (Exception e)
        {
            Object[] params = {algorithmURI.toString()};
            throw new AlgorithmFactoryException("AlgorithmFactory.02", params, e);
        }
    }
    
    /**
     * Create an instance of a signature algorithm by its URI. If the instance
     * could not be created an exception will be thrown. The implementing class
     * is looked up in the algorithm properties by the prefixed URI.
     * 
     * @param algorithmURI The URI of the signature algorithm
     * @return The SignatureAlgorithm object
     * @throws AlgorithmFactoryException
     * @see iaik.ixsil.algorithms.AlgorithmFactory#createSignatureAlgorithm(URI)
     */
    public SignatureAlgorithm createSignatureAlgorithm(URI algorithmURI) throws AlgorithmFactoryException
    {
        Utils.checkArgForNull(algorithmURI, "algorithmURI");
        try
        {
	        // Looked up under the "Signature." prefix, and the class must extend
	        // SignatureAlgorithm or the cast fails and is reported as AlgorithmFactory.02.
	        String algorithmClass = IXSILInit.getAlgorithmProperty(SIGNATURE_PREFIX_ + algorithmURI.toString());
	        SignatureAlgorithm algorithm = (SignatureAlgorithm) Class.forName(algorithmClass).newInstance();
	        algorithm.setURI(algorithmURI);
	        return algorithm; 
        }
        catch (Exception e)
        {
            Object[] params = {algorithmURI.toString()};
            throw new AlgorithmFactoryException("AlgorithmFactory.02", params, e);
        }
    }
    
    /**
     * Create an instance of a transform by its URI. If the instance could not
     * be created an exception will be thrown. The implementing class
     * is looked up in the algorithm properties by the prefixed URI.
     * 
     * @param algorithmURI The URI of the transform
     * @return The Transform object
     * @throws AlgorithmFactoryException
     * @see iaik.ixsil.algorithms.AlgorithmFactory#createTransform(URI)
     */
    public Transform createTransform(URI algorithmURI) throws AlgorithmFactoryException
    {
        Utils.checkArgForNull(algorithmURI, "algorithmURI");
        try
        {
	        // Looked up under the "Transform." prefix. Any lookup, load, instantiation or cast
	        // failure becomes AlgorithmFactory.02 with the URI as its parameter.
	        String algorithmClass = IXSILInit.getAlgorithmProperty(TRANSFORM_PREFIX_ + algorithmURI.toString());
	        Transform algorithm = (Transform) Class.forName(algorithmClass).newInstance();
	        algorithm.setURI(algorithmURI);
	        return algorithm; 
        }
        catch (Exception e)
        {
            Object[] params = {algorithmURI.toString()};
            throw new AlgorithmFactoryException("AlgorithmFactory.02", params, e);
        }
    }
}
