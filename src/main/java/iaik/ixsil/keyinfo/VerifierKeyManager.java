package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyManagerException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Verifier key manager interface. User defined implementations
 * of this interface may be used to customize the KeyInfo-KeyValue
 * decoding process of the verifying ds:KeyInfo element. For 
 * generating user defined XML key elements the {@link SignerKeyManager
 * SignerKeyManager} interface must be implemented.<br>
 * Note: Those implementing this interface must provide a constructor
 * that takes no argument!
 */
public interface VerifierKeyManager {
	
  	
  /**
   * Sets the XML-Signature ds:KeyInfo Element which must
   * be decoded in order to get the verifier key for 
   * signature verification (see {@link #getVerifierKey()}).
   * 
   * @param keyInfo The XML-Signature KeyInfo Element to be
   * used for verifier key generation (see {@link #getVerifierKey()}).
   * 
   * @see #getVerifierKey()
   * @exception KeyManagerException If the keyInfo Element 
   * can not be interpreted or it does not contain a 
   * required verifier key value.
   */  
  public void setKeyInfo(Element keyInfo) 
      throws KeyManagerException;


	/**
	 * Creates a public verification key from an XML-Signature
	 * ds:KeyInfo Element.
	 * 
	 * @return The public verification key to be used for
	 * signature verification.
	 * 
	 * @exception KeyManagerException If either no KeyInfo
	 * Element has been specified (see {@link #setKeyInfo(Element)})
	 * or KeyInfo does not contain any verifier key value.
	 */
	public Key getVerifierKey() throws KeyManagerException;


	/**
	 * Returns the Id value of the XML-Signature ds:KeyInfo
	 * Element set by {@link #setKeyInfo(Element)}.
	 * 
	 * @return The Id value of the XML-Signature KeyInfo
	 * Element set by {@link #setKeyInfo(Element)}. If this 
   * <code>VerifierKeyManager
	 * </code> instance does not specify an Id, <code>null
	 * </code> is returned.
	 * 
	 * @see #getVerifierKey()
   * @see #setKeyInfo(Element)
	 */
	public String getId();


  /**
   * Returns all key providers used by this key manager
   * for building a verifier key from XML-Signature KeyInfo
   * elements (see {@link #setKeyInfo(Element)}).
   * 
   * @return The key providers used by this verifier KeyManager
   * to create a verifier key from an XML-Signature KeyInfo Element
   * (see {@link #getVerifierKey()}).
   * 
   * @see #setKeyInfo(Element)
   */
  public KeyProviderInterface[] getKeyProviders();


  /**
   * Sets specific URI-dereferencing parameters needed for key providers,
   * which use URI-references for retrieving key information.<br>
   * 
   * If <code>parameters</code> is <b>uninitialized</b> the fall back to
   * default URI dereferencing parameters is enforeced.<br>
   * <em>Note: Specific <code>KeyManager</code> implementations
   * will most likely ignore these additional URI dereferencing parameters!</em>
   * 
   * @param parameters The specific parameters used for dereferencing
   * repository URI's.
   */
  public void setURIResolverParameters(URIResolverParameters parameters);

  
  /**
   * Returns the key provider, which was able to successfully 
   * retrieve a key from an XML-Signature KeyInfo structure.
   * 
   * @return The KeyProvider instance which was able to 
   * successfully retrieve a key from XML-Signature KeyInfo
   * structures.
   */
  public KeyProviderInterface getKeyProvider();

}
