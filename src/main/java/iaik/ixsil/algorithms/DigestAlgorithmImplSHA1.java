package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the SHA-1 algorithm that uses the JCA. To use this 
 * implementation the JCA provider must support the "SHA-1" Id for this algorithm.
 */
public class DigestAlgorithmImplSHA1 extends DigestAlgorithm
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * The default algorithm URI of the SHA-1 digest method.
     */
    protected static final String DEFAULT_ALGORITHM_URI_
            = "http://www.w3.org/2000/09/xmldsig#sha1";
    
    /**
     * The Java Cryptography Architecture Algorithm Id of the SHA-1 algorithm.
     */
    protected static final String SHA1_JCA_ALGID_ = "SHA-1";
    
//------------------------------------------------------------------------------
//Constructors
//------------------------------------------------------------------------------
	/**
	 * Create a DigestAlgorithmImplSHA1 instance. The URI of this algorithm
	 * will be set to "http://www.w3.org/2000/09/xmldsig#sha1".
	 */
	public DigestAlgorithmImplSHA1()
	{
	    // The constant is a fixed well-formed URI, so a URIException is treated as impossible.
	    try
	    {
	        setURI(new URI(DEFAULT_ALGORITHM_URI_));
	    }
	    catch (URIException e)
	    {
	        // should never occur
	        throw new IXSILRuntimeException("IXSILRuntime.01", e);
	    }
	}

//------------------------------------------------------------------------------
//Algorithm Implementation
//------------------------------------------------------------------------------
    /**
     * Create the element that represents this algorithm. This element includes
     * the algorithm's URI in the Algorithm attribute, and the ds:DigestMethod
     * element name. E.g.:
     * <pre>
     * &lt;ds:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1" /&gt;
     * </pre>
     * @param signatureDOMDoc The DOM document, within which the element is created
     * @return The DigestMethod element that contains the algorithm URI in the
     * Algorithm attribute.
     * @throws AlgorithmException
     */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException
    {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        
        // check if uri_ is set
        if (this.uri_ == null)
        {
            // Reached only when the URI was never set, since setURI rejects null.
            throw new AlgorithmException("Algorithm.20");
        }
        
        // create ds:DigestMethod element
        Element digestMethodElement =
            signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                + "DigestMethod");
        
        // set Algorithm attribute
        digestMethodElement.setAttributeNS(
            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
            "Algorithm",
            this.uri_.toString());
        
        return digestMethodElement;
    }
    
    /**
     * Digest the input stream that has been provided (through the input method 
     * provided by the superclass). An InputStream is returned that contains the
     * digest of the inputted data.
     * @return An InputStream containing the SHA-1 digest.
     * @throws AlgorithmException
     * @see iaik.ixsil.algorithms.DigestAlgorithm#digest()
     */
    public InputStream digest() throws AlgorithmException
    {
        // check if input_ is already set
        if (this.input_ == null)
        {
            // setInput rejects null, so this is reached only when setInput was never called.
            throw new AlgorithmException("Algorithm.01");
        }
        
        try
        {
            // Fails if no installed JCA provider offers "SHA-1". This is wrapped as Algorithm.02
            // below.
            MessageDigest sha1 = MessageDigest.getInstance(SHA1_JCA_ALGID_);
            // The whole stream is read into memory. A second call finds the stream already
            // consumed unless it can be reread.
            byte[] inputData = Utils.readFromInputStream(input_);
            byte[] digestValue = sha1.digest(inputData);
            // The result is the 20 raw SHA-1 bytes, not encoded.
            return new ByteArrayInputStream(digestValue);
        }
        catch (Exception e)
        {
            throw new AlgorithmException("Algorithm.02", e);
        }
    }
}
