package iaik.ixsil.core;

import org.w3c.dom.Element;

/**
 * @see iaik.ixsil.core.SignerSignatureProperties
 *  
 */
public interface VerifierSignatureProperties {

    /**
     * @return the signature properties
     *  
     */
    SignatureProperty[] getSignatureProperties();

    /**
     * @see iaik.ixsil.core.SignerSignatureProperties#getId()
     *  
     */
    public String getId();

    /**
     * Returns a reference to the underlying SignatureProperties DOM element.
     * 
     * <p>
     * This method is intended for internal use only. Normally, API clients should
     * not need access to the underlying DOM tree.
     * </p>
     * 
     * @return the SignatureProperties element
     *  
     */
    public Element toElement();

}
