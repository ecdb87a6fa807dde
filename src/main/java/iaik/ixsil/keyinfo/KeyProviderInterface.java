package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

/**
 * Key provider interface for retrieving either verification 
 * or signing keys from an XML-Signature KeyInfo structure.<br> 
 * Note: Those implementing this interface must provide a constructor
 * that takes no argument!
 * 
 * @see KeyProviderImplKeyValue
 */
public interface KeyProviderInterface {

	/**
	 * Tries to retrieve the verifier key from 
	 * an XML-Signature KeyInfo structure.
	 * 
	 * @return The verifier key retrieved from 
	 * an XML-Signature KeyInfo structure.
	 * 
	 * @exception KeyProviderException If this key provider
	 * implementation failed to retrieve a verifier key.
	 */
	public Key getVerifierKey() throws KeyProviderException;


	/**
	 * Generates DOM nodes of the ds:KeyInfo structure
	 * and returns the corresponding DOM nodes.<br>
	 * <em>Note: Newly generated nodes are not automatically attached to a 
	 * particular ds:KeyInfo structure. </em>
	 * 
	 * For example the {@link KeyProviderImplKeyValue KeyProviderImplKeyValue} 
	 * <code>KeyProvider</code> implementation would 
	 * return a single ds:KeyValue element.
	 * 
	 * 
	 * @return Array with generated XML-Signature KeyInfo 
	 * child element nodes (such as ds:KeyValue).
	 * 
	 * @exception KeyProviderException If the key provider
	 * implementation failed to create subelements of
	 * the XML-Signature KeyInfo element. In such cases
	 * no signature may be generated!
	 */
	public Element[] getKeyInfoSubelements() throws KeyProviderException;
  
  
  /**
   * Set KeyInfo child element DOM nodes for
   * initialization of the key provider implementation.
   * 
   * @param keyInfoSubelements KeyInfo child element (such as 
   * ds:KeyValue, ds:RetrievalMethod etc.) DOM Element nodes
   * used to initialize the key provider.
   * 
   * @exception KeyProviderException If the key provider
   * implementation was not able to interpret supplied 
   * KeyInfo XML-Signature structure.
   */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements)
    throws KeyProviderException;


  /**
   * Sets specific URI-dereferencing parameters needed for key providers,
   * which use URI-references for retrieving key information.<br>
   * 
   * If this method is called and <code>parameters</code> is <b>uninitialized</b> 
   * the fall back to default URI dereferencing parameters is <b>enforeced</b>.<br>
   * 
   * Note: Specific <code>KeyProvider</code> implementations will most likely
   * ignore these additional URI dereferencing parameters!
   * 
   * @param parameters The specific parameters used for dereferencing
   * repository URI's.
   */
  public void setURIResolverParameters(URIResolverParameters parameters);

}
