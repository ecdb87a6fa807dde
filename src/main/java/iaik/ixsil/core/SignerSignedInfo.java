package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignedInfoException;

/**
 * This is the signing-side view of ds:SignedInfo. Its canonicalization and signature algorithms
 * determine what sign() computes, and references returned by createReference must be added before
 * signing for them to count.
 */
public interface SignerSignedInfo
{

  /**
   * Creates a new Reference from the current SignerSignedInfo object.
   * @return the new Reference
   * @throws SignedInfoException
   */
  SignerReference createReference() throws SignedInfoException;

  /**
   * Adds the Reference to the internal list of references.
   * @param r the reference to add.
   * @return the added reference
   * @throws SignedInfoException
   */
  SignerReference addReference(SignerReference r) throws SignedInfoException;

  /**
   * Removes the Reference.
   * @param r the reference to remove.
   * @return the removed reference; if the list if empty or the reference is not found in the
	 * references set, null will be returned.
   */
  SignerReference removeReference(SignerReference r);

  /**
   * Returns all associated references as an array, if present otherwise null.
   * @return the list or null, if empty.
   */
  SignerReference[] getSignerReferences();

  /**
   * Sets an Id attribute to this ds:SignedInfo element. If id is null, no Id attribute will be set.
   * @param id the Id, which must be a valid ID type in the XML sense.
   */
  void setId(String id);

  /**
   * Returns the Id attribute of this ds:SignedInfo element.
   * @return the Id
   */
  String getId();

  /**
   *  Sets the signature algorithm
   * @param sigAlg the signature algorithm to set, which is now available in ds:SignedInfo element
   * @throws SignedInfoException
   */
  void setSignatureAlgorithm(SignatureAlgorithm sigAlg) throws SignedInfoException;

  /**
   * Returns the currently set signature algorithm in ds:SignedInfo element
   * @return the signature algorithm
   */
  SignatureAlgorithm getSignatureAlgorithm();


  /**
   *  Sets the Canonicalization algorithm
   * @param canonAlg the canonicalization algorithm to set, which is now used in ds:SignedInfo
   * @throws SignedInfoException error
   */
  void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonAlg) throws SignedInfoException;

  /**
   *  Returns the Canonicalization algorithm (set in ds:SignedInfo)
   * @return currently set canonicalization algorithm
   */
  CanonicalizationAlgorithm getCanonicalizationAlgorithm();


}
