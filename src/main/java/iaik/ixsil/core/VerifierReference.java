package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * @see iaik.ixsil.core.SignerReference
 *  
 */
public interface VerifierReference {

    /**
     * Tells getExplicitData() to return
     * the raw data, before any transformations are applied.
     * 
     * @see #getExplicitData(boolean)
     * 
     * @see #setExplicitData(java.lang.Object, boolean)
     * @see #EXPLICITDATATYPE_DIGESTINPUT_
     */
    public static final boolean EXPLICITDATATYPE_RAW_ = false;

    /**
     * Tells getExplicitData() to return
     * the digest input, after all transformations are applied.
     * 
     * @see #getExplicitData(boolean)
     * 
     * @see #setExplicitData(java.lang.Object, boolean)
     * @see #EXPLICITDATATYPE_RAW_ 
     */
    public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;
    
    /**
     * @see iaik.ixsil.core.SignerReference#getId()
     *  
     */
    public String getId();

    /**
     * @see iaik.ixsil.core.SignerReference#getURI()
     *  
     */
    public String getURI();

    /**
     * @see iaik.ixsil.core.SignerReference#getType()
     *  
     */
    public String getType();

    /**
     * Returns the underlying DOM element.
     * 
     * <p> 
     * This method is intended for internal use only. Normally, API clients should
     * not need access to the underlying DOM tree.
     * </p>
     * 
     * @return the underlying DOM element
     */
    public Element getDOMElement();

    /**
     * @see iaik.ixsil.core.SignerReference#getDigestAlgorithm()
     *  
     */
    public DigestAlgorithm getDigestAlgorithm();

    /**
     * @see iaik.ixsil.core.SignerReference#getTransforms()
     *  
     */
    public Transform[] getTransforms();

    /**
     * Sets the object that is referenced.
     * 
     * @param explicitData the explicitly supplied object
     * @param explicitDataType the type of the explicitly supplied object, i.e., raw data or digest input.
     * Allowed values: EXPLICITDATATYPE_RAW_ and EXPLICITDATATYPE_DIGESTINPUT_
     * 
     * @see #EXPLICITDATATYPE_RAW_
     * @see #EXPLICITDATATYPE_DIGESTINPUT_
     * @see #getExplicitData(boolean)
     * 
     */
    public void setExplicitData(java.lang.Object explicitData, boolean explicitDataType);
    
    /**
     * Returns the raw data or the digest input, which has been set previously with
     * setExplicitData().
     * 
     * @param explicitDataType one of EXPLICITDATATYPE_RAW_ or EXPLICITDATATYPE_DIGESTINPUT_
     * 
     * @return null if the specified data type has not been supplied
     * 
     * @see #EXPLICITDATATYPE_DIGESTINPUT_
     * @see #EXPLICITDATATYPE_RAW_
     * @see #setExplicitData(java.lang.Object, boolean)
     */
    public InputStream getExplicitData(boolean explicitDataType);
    
    /**
     * Processes the transforms of this reference up to the specified index.
     * 
     * @param lastPlusOne transforms in the range (0...lastPlusOne-1) will be processed
     * @param digest whether a digest calculation is appended
     * @return the resulting object
     * @throws ReferenceException in case of any errors
     * 
     * @see #setExplicitData(java.lang.Object, boolean)
     */
    public java.lang.Object processTransforms(int lastPlusOne, boolean digest) throws ReferenceException;
     
    /**
     * Verifies whether the calculated reference digest matches the digest as specified in the DigestValue element
     * 
     * @return true if the verification is successful, false otherwise
     * @throws ReferenceException in case of any errors
     * 
     */
    public boolean verifyDigest() throws ReferenceException;

    /**
     * @see iaik.ixsil.core.SignerReference#getDigest()
     *  
     */
    public byte[] getDigest() throws ReferenceException;

    /**
     * Returns the calculated digest of this reference.
     * 
     * @return the calculated digest
     */
    public byte[] getCalculatedDigest();

    /**
     * Sets the calculated digest of this reference.
     *  
     */
    public void setCalculatedDigest(byte[] calculatedDigestData);

    /**
     * Returns whether this reference refers to a Manifest element.
     * 
     * @return true if the URI and Type attributes imply that this reference refers to a Manifest element
     *  
     */
    public boolean refersToManifest();

    /**
     * Returns whether this reference refers to an ds:Object element. (except a ds:Object holding a ds:Manifest)
     * 
     * @return true if the URI and Type attributes imply that this reference refers to an ds:Object element
     *  
     */
    public boolean refersToObject();

    /**
     * Returns whether this reference refers to a SignatureProperties element.
     * 
     * @return true if the URI and Type attributes imply that this reference refers to a SignatureProperties element 
     *  
     */
    public boolean refersToSignatureProperties();

    /**
     * Returns whether this reference refers to a SignatureProperty element.
     * 
     * @return true if the URI and Type attributes imply that this reference refers to a SignatureProperty element 
     *  
     */
    public boolean refersToSignatureProperty();
    
    /**
     * Returns the dereferenced Manifest element as an VerifierManifest instance.
     * 
     * @return the VerifierManifest instance corresponding to the dereferenced Manifest element
     * @throws ReferenceException in case this reference does not refer to a Manifest element
     *  
     */
    public VerifierManifest dereferenceManifest() throws ReferenceException;
    
    /**
     * Returns the dereferenced ds:Object element as an ds:Object instance.
     * Note, the dereferenced object may contain a ds:Manifest element.
     * 
     * @return the ds:Object instance corresponding to the dereferenced ds:Object element
     * @throws ReferenceException in case this reference does not refer to a ds:Object element
     *  
     */
    public Object dereferenceObject() throws ReferenceException;
    
    /**
     * Returns the dereferenced SignatureProperties element as an VerifierSignatureProperties instance.
     * 
     * @return the VerifierSignatureProperties instance corresponding to the dereferenced SignatureProperties element
     * @throws ReferenceException in case this reference does not refer to a SignatureProperties element
     *  
     */
    public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException;
    
    /**
     * Returns the dereferenced SignatureProperty element as an SignatureProperty instance.
     * 
     * @return the SignatureProperty instance corresponding to the dereferenced SignatureProperty element
     * @throws ReferenceException in case this reference does not refer to a SignatureProperty element
     *  
     */
    public SignatureProperty dereferenceSignatureProperty() throws ReferenceException;
    
}
