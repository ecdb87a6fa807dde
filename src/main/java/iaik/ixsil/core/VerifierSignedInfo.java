package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

import java.io.InputStream;

/**
 * An interface controlling the verification of the <code>ds:SignedInfo</code> element.
 * 
 *  
 */
public interface VerifierSignedInfo {

    /**
     * @return the references, each encapsulating a ds:Reference element
     *  
     */
    public VerifierReference[] getVerifierReferences();

    /**
     * @return the id, or null if there is none
     *  
     */
    public String getId();

    /**
     * @return the signature algorithm
     *  
     */
    public SignatureAlgorithm getSignatureAlgorithm();

    /**
     * @return the canonicalization algorithm
     *  
     */
    public CanonicalizationAlgorithm getCanonicalizationAlgorithm();

    /**
     * Sets the raw data of the <code>ds:SignedInfo</code> element.
     * 
     * @param rawData the raw data at the input of the canonicalization algorithm
     */
    public void setRawData(InputStream rawData);
    
}
