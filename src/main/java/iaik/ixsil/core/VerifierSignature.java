package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

import org.w3c.dom.Element;

/**
 * Represents a ds:Signature that can be verified.
 * 
 *  
 */
public interface VerifierSignature {

    /**
     * @return the id, or null
     *  
     */
    public String getId();

    /**
     * @return the VerifierSignedInfo instance of the underlying XML signature
     *  
     */
    public VerifierSignedInfo getVerifierSignedInfo();

    /**
     * @return the ds:Object instances of the underlying XML signature
     *  
     */
    public Object[] getObjects();

    /**
     * Sets the KeyManager that will be used to verify this Signature.
     * 
     * @param keyManager the KeyManager to use for this Signature
     *  
     */
    public void setKeyManager(VerifierKeyManager keyManager);

    /**
     * Returns the KeyManager being used for this Signature.
     * 
     * @return the KeyManager being used for this Signature.
     * @throws SignatureException
     *  
     */
    public VerifierKeyManager getKeyManager() throws SignatureException;
    
    /**
     * Calculates the digest inputs for the References of this Signature.
     * 
     * @throws SignatureException
     *  
     */
    public void computeDigestInputs() throws SignatureException;

    /**
     * Verifies this signature over the digest inputs
     * with the information in the ds:SignatureMethod and in the ds:CanonicalizationMethod elements.
     * 
     * @see #computeDigestInputs()
     * @see #setKeyManager(iaik.ixsil.keyinfo.VerifierKeyManager)
     * @see #getKeyManager()
     * @throws SignatureException in case of any errors
     *  
     */
    public void verify() throws SignatureException;

    /**
     * Returns the underlying <code>org.w3c.dom.Element</code> instance, i.e. the
     * <code>ds:Signature</code> element.
     * 
     * <em>Warning: Modifying the signature directly through the returned DOM tree bypasses
     * the object model.</em> 
     * 
     * @return the <code>org.w3c.dom.Element</code> instance containing the Signature element
     *  
     */
    public Element getSignatureDOMElement();
}
