package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This is the signing-side view of a ds:Signature. Before sign() is called, the signed info needs
 * an algorithm and references, and a key manager must be set so the key can be obtained.
 */
public interface SignerSignature
{
  /**
   * Sets the Id attribute.
   * @param id the Id
   */
  void setId(String id);

  /**
   * Returns the Id attribute if set earlier.
   * @return the Id
   */
  String getId();

  /**
   * Returns the SignedInfo element.
   * @return the SignedInfo
   */
  SignerSignedInfo getSignerSignedInfo();


  /**
   * Sets the {@link iaik.ixsil.keyinfo.SignerKeyManager} object from where
   * the signature key and the corresponding KeyInfo element can be received.
   * It will also override a previously set KeyManager object.
   *
   * @param keyMgr the SignerKeyManager to set.
   * @throws SignatureException
   */
  void setKeyManager(SignerKeyManager keyMgr) throws SignatureException;

  /**
   * Creates a new ds:Object element for this signature.
   * The new object is not added to the internal set of objects.
	 *
   * @param text content for the ds:Object element
   * @return the new Object
   */
  Object createObject(String text);

  /**
   * Creates a new ds:Object element for this signature.
   * The new object is not added to the internal set of objects.
   *
   * @param fragment content for the ds:Object element
   * @return the new Object
   */
  Object createObject(DocumentFragment fragment);

  /**
   * Creates a new ds:Object element for this signature.
   * The new object is not added to the internal set of objects.
   *
   * @param data content for the ds:Object element
   * @return the new Object
   */
  Object createObject(Element data);

  /**
   * Creates a new ds:Object element for this signature.
   * The new object is not added to the internal set of objects.
   *
   * @param props content for the ds:Object element
   * @return the new Object
   */
  Object createObject(SignerSignatureProperties props);


  /**
   * Creates a new ds:Object element for this signature.
   * The new object is not added to the internal set of objects.
   *
   * @param manifest content for the ds:Object element
   * @return the new Object
   */
  Object createObject(SignerManifest manifest);

  /**
   * adds the object to the internal list of objects.
   * @param object the object to add.
   * @return the object
   */
  Object addObject(Object object);

  /**
   * Returns the list of all contained Object elements by this object. If the current object is empty,
   * null will be returned.
   * @return the list
   */
  Object[] getObjects();

  /**
   * Removes the object.
   * @param object the object to remove.
   * @return the removed object; if the list if empty or the object is not found in the objects set, null will be returned.
   */
  Object removeObject(Object object);

  /**
   * Computes all digests of the ds:Reference objects of the ds:SignedInfo object.
   *
   * While this method is invoked by <code>sign()</code>, it can also be invoked directly.
   *
   * @exception SignatureException if any digest value cannot be calculated.
   * The exception contains the following information:
   * <ol>
   * <li>Name and number of the Reference Element, which caused this exception. The number is zero
   * based.</li>
   * <li>During signature verification, the exception might contain a negative status, which is equivalently to a false
   * result of the corresponding signature verification.</li>
   * </ol>
   */
  void computeDigestInputs() throws SignatureException;

  /**
   * Creates the Digital Signature on the current Signed Info element.
   *
   * @exception SignatureException is thrown in various cases:
   * <ol>
   * <li>updating the SignedInfo element fails.</li>
   * <li>The calculation or re-calculation of a digest value fails</li>
   * <li>The Signature Value cannot be calculated or re-calculated</li>
   * <li>The signature key cannot be determined as necessary.</li>
   * </ol>
   * If the signing process fails, the signature has inconsistent digest values and/or SignatureValue. An application 
   * must not continue using such a signature as valid without appropriate additional action.   
   */
  void sign() throws SignatureException;

  /**
   * @return XML DOM Element of the signature
   */
  Element getSignatureDOMElement();

}
