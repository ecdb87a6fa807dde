package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * This is the signing-side view of a ds:Reference. The data to digest comes either from the URI or
 * from explicit data, and explicit data takes priority. It is then passed through the transform
 * list in order before the digest algorithm is applied.
 */
public interface SignerReference
{

  /**
   * Used to specify that the data given to {@link #setExplicitData(java.lang.Object,boolean)}
   * is raw uninterpreted data. In particular, the data will not be handled as a XML Digest Input object.
   * <p/>
   * Instead, it will just be subject to all transforms or directly digested according to the transform list.
   */
  public static final boolean EXPLICITDATATYPE_RAW_ = false;

  /**
   * Used to specify that the data given to {@link #setExplicitData(java.lang.Object,boolean)} is a XML Digest Input
   * object.
   */
  public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;

  /**
   * Sets an Id attribute to this ds:Reference element. If id is null, no Id attribute will be set.
   * @param id the Id
   */
  void setId(String id);

  /**
   * @return the value of the current Id attribute of the ds:Reference element or null, if not set.
   */
  String getId();

  /**
   * Replaces the actual URI in this Reference object or sets a new URI, if it was null until then.
   *
   * @param uri the URI, which for instance can be
   * a URI interpreted by user in an application-specific way or
   * <code>null</code> for no URI attribute.
   */
  void setURI(URI uri);

  /**
   * @return the URI of this reference
   */
  String getURI();

  /**
   * Sets the value of the Type attribute of the ds:Reference element to the given URI, i.e. an URI denoting
   * the type of the referenced data object.
   */
  void setType(URI typeURI);

  /**
   * Returns the value of the Type attribute.
   * @return the type or null if none is set
   */
  String getType();

  /**
   * Returns the DOM element for this ds:Reference element.
   */
  Element getDOMElement();

  /**
   * Sets the Digest Algorithm of this ds:Reference element.
   * @param digestAlgorithm the Digest Algorithm
   */

  void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException;

  /**
   * Returns the Digest Algorithm.
   * @return the Digest Algorithm or null, if undigested
   */
  DigestAlgorithm getDigestAlgorithm();

  /**
   * Inserts the transform at the given location in the transform list.
   *
   * @param transform the transform to insert
   * @param pos the location in the list or -1 if the transform has  to be inserted at
   * the end of the list
   */
  void insertTransformAt(Transform transform, int pos) throws ReferenceException;


  /**
   * Returns the number of the transforms of this reference or 0, if there are none.
   *
   * @return number of transforms.
   */
  int getTransformsNumber();

  /**
   * Removes the transform at the given location (if present).
   *
   * @param pos the location of the transform in the list or all transforms are selected for removal, if parameter value
   * is -1.
   * @throws ReferenceException if the referenced transform parameter is not found, or a referencing exception occurs.
   */
  void removeTransformAt(int pos) throws ReferenceException;

  /**
   * Returns all transforms associated with this Reference object.
   *
   * @return an array of Transform objects.
   */
  Transform[] getTransforms();


  /**
   * Sets the data to be digested.
   * This data will always be processed with higher priority by {@link #processTransforms(int,boolean)}, than any
   * resource at the URI may have.
   *
   * @param data the data to be set or null, if an already set explicit data must be resetted.
   * @param type one of {@link #EXPLICITDATATYPE_RAW_} or {@link #EXPLICITDATATYPE_DIGESTINPUT_} to specify,
   * how the data must be processed.
   */
  void setExplicitData(java.lang.Object data, boolean type);

  /**
   * Returns an input stream for the explicit data of this reference object.
   *
   * @param complete <code>true</code> for the explicit result, <code>false</code> for the explicit input
   * @return the input stream or null
   */
  InputStream getExplicitData(boolean complete);

  /**
   * Processes the transforms of this reference and, if requested, appends a digest calculation
   * using the Digest Algorithm given by {@link #setDigestAlgorithm(iaik.ixsil.algorithms.DigestAlgorithm)}.
   *
   * @param lastPlusOne transforms in the range (0...lastPlusOne-1) will be processed. The
   * transform at location 'lastPlusOne' will NOT be consumed. It allows a manual processing of remaining transforms.
   * @param digest whether a digest calculation is appended
   * @return the transformed result, or a digest interface if digest==true
   * @throws ReferenceException
   */
  java.lang.Object processTransforms(int lastPlusOne, boolean digest) throws ReferenceException;

  /**
   * Returns the calculated digest value.
   *
   * @return byte array of calculated DigestValue or null, if undigested.
   */

  byte[] getCalculatedDigest();

  /**
   * Sets the calculated digest value.
   * <p>
   * If you set a digest value by calling this method, you can not be sure that you define a semantically -
   * consistent ds:Reference element after further calculations of the {@link iaik.ixsil.core.Signer} object.
   *
   * @param digest the calculated digest
   */
  void setCalculatedDigest(byte[] digest);

}
