package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

import org.w3c.dom.Element;

/**
 * This is the signing-side view of a ds:Manifest. Its references are digested by
 * computeDigestValues, which does not produce a signature value. A manifest is created through
 * Signer.createManifest.
 */
public interface SignerManifest
{

  /**
   * Sets the Id attribute.
   * @param id the ID value to set.
   */
  void setId(String id);

  /**
   *
   * @return the Id of the associated Manifest element or null, if not set.
   */
  String getId();

  /**
   * Returns all associated references as an array.
   * @return the list or null, if empty.
   */ 
  SignerReference[] getSignerReferences();

  /**
   * Creates a new Reference with the ds:Manifest object as its Signature Handler
   * @return the new Reference
   * @throws ManifestException
   */ 
  SignerReference createReference() throws ManifestException;

  /**
   * adds the reference to the internal list of references.
   * @param r the reference to add.
   * @return the reference
   * @throws ManifestException if the reference is not valid.
   */ 
  SignerReference addReference(SignerReference r) throws ManifestException;

  /**
   * Forces calculation of the digest values of all references.
   * It will calculate the digest values only if they are not calculated before.
   *
   * @exception ManifestException if any digest value cannot be calculated.
   * The exception contains the following information:
   * <ol>
   * <li>Name and number of the Reference Element, which caused this exception. The number is zero
   * based.</li>
   * <li>If this method is called, when the signature status must be verified as well, the exception might
   * contain a negative status, which is equivalently to a false result of the corresponding signature 
   * verification.</li>
   * </ol>
   * This method should be called for creating a signature. During this process there is no need to wait with the digest 
   * values until final signing.
   */ 
  void computeDigestValues() throws ManifestException;

  /**
   * Removes the reference.
   * @param r the reference to remove.
   * @return the removed reference; if the list if empty or the reference is not found in the
	 * references set, null will be returned.
   */ 
  SignerReference removeReference(SignerReference r);

  /**
   * Returns the current state of this object as Element.
   *
   * @return the element.
   */
  Element toElement();


}
