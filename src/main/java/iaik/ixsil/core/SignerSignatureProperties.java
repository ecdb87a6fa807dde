package iaik.ixsil.core;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This is the signing-side view of ds:SignatureProperties. Properties are created detached and
 * become part of the element only through addSignatureProperty.
 */
public interface SignerSignatureProperties
{

  /**
   * Creates a new SignatureProperty for this SignerSignatureProperties object.
   *
   * @param utf8EncodedContent the content of a property
   * @return the SignatureProperty
   */
  SignatureProperty createSignatureProperty(String utf8EncodedContent);

  /**
   * Creates a new SignatureProperty for this SignerSignatureProperties object.
   *
   * @param props the content of the properties
   * @return the SignatureProperty
   */
  SignatureProperty createSignatureProperty(Element props);

  /**
   * Creates a new SignatureProperty for this SignerSignatureProperties object.
   *
   * @param fragment the content of the Signature Property
   * @return the new SignatureProperty
   */
  SignatureProperty createSignatureProperty(DocumentFragment fragment);

  /**
   * Adds an existing SignatureProperty to this SignerSignatureProperties object.
   * @param sigProperty the SignatureProperty to add
   * @return the SignatureProperty
   */
  SignatureProperty addSignatureProperty(SignatureProperty sigProperty);

  /**
   * Removes the object.
   * @param sigProperty the SignatureProperty object to remove.
   * @return sigProperty
   */
  SignatureProperty removeSignatureProperty(SignatureProperty sigProperty);

  /**
   * Returns Signature Properties
   *
   * @return array of SignatureProperty objects if present, otherwise null
   */
  SignatureProperty[] getSignatureProperties();

  /**
   * Returns the ID attribute value from ds:SignatureProperties if present,
   * otherwise null
   *
   * @return ID if present, otherwise null
   */
  String getId();

  /**
   * Sets the ID attribute value of ds:SignatureProperties
   * @param id ID to set
   */
  void setId(String id);

  /**
	 * @return the element representing this object
	 */
	Element toElement();

}
