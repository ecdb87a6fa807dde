package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Represents an algorithm for creating HMAC signatures with the SHA-1 hash 
 * function.<br>
 * Algorithm-specific parameters are assumed to be provided as sub-elements
 * of a DOM <code>Element</code>.
 */
public class SignatureAlgorithmImplHMAC extends SignatureAlgorithm
{
  /** The JCA identifier for the corresponding algorithm implementation */
  protected final static String HMAC_SHA1_JCA_ALGID_ = "HmacSHA1";

  /** The default algorithm URI */
  protected static final String DEFAULT_ALGORITHM_URI_ 
    = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";


  // instance variables

  /** The symmetric key input */
  protected Key secretKey_;

  /** 
   * The HMAC output length in bits.<br>
   * This value also determines the cut-off length of the output of the
   * HMAC-SHA1 algorithm. E.g., if <code>outputLength_</code> equals 80, then
   * the first 10 bytes of the actual HMAC value will be taken as the output
   * value of this <code>Algorithm</code>. By default, all of the 160 bits
   * of the actual HMAC value will be taken.  
   */
  protected int outputLength_;


  /**
   * Constructor. 
   * Sets the default algorithm URI.
   * Per default the full output is to be taken.
   *
   */
  public SignatureAlgorithmImplHMAC()
  {
    // The URI constant is fixed, so a URIException is treated as an internal error. The default of
    // 160 bits is the full SHA-1 HMAC output.
    try {
      setURI (new URI (DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // should never occur
      throw new IXSILRuntimeException ("IXSILRuntime.01", e);
    }

    // initialize output length to maximum
    outputLength_ = 160;
  }
    
  /**
   * Determines the HMAC output length from the given 
   * <code>algorithmElement</code>.
   * After successful invocation of this method, {@link #getOutputLength} 
   * returns the determined HMAC output length.<br>
   * If the given <code>algorithmElement</code> does not contain HMAC-specific
   * parameters, the output length is left unchanged.
   * @inheritDoc
   */
  public void setParameters (org.w3c.dom.Element algorithmElement)
    throws AlgorithmException
  {
    // Parameters are read from the child elements of the given element. Only HMACOutputLength is
    // recognised.
    Utils.checkArgForNull (algorithmElement, "algorithmElement");

    try {
      // Get "HMACOutputLength" element 
      // (this is the only way to determine whether algorithm-specific
      // parameters have been specified with HMAC-SHA1!)
      Node hmacOutputLengthElement 
        = DOMUtils.getChildElementByTagNameNS (algorithmElement,
            "http://www.w3.org/2000/09/xmldsig#", 
            "HMACOutputLength",
            1);
      // If the element is absent, outputLength_ keeps its current value.
      if (hmacOutputLengthElement != null) {
        // The value is treated as a string.
        Text tn = (Text)hmacOutputLengthElement.getFirstChild();
        // An empty HMACOutputLength element is rejected as Algorithm.03. A first child that is not
        // a Text node causes a cast failure, reported as Algorithm.05.
        if (tn == null) {
          throw new AlgorithmException("Algorithm.03");
        }
        // A value that is not a decimal integer causes a NumberFormatException, reported as
        // Algorithm.05.
        String hmacOutputValue = tn.getNodeValue().trim();

        // determine output length
        int outputLength = new Integer (hmacOutputValue).intValue();

        // Check if "HMACOutputValue" is really a multiple of 8 and lies 
        // between 80 (half of the SHA-1 output length) and 160
        if ((outputLength % 8 != 0) 
          || (outputLength > 160) || (outputLength < 80))
        {
          // Accepted values are multiples of 8 from 80 to 160, i.e. 80, 88, ..., 160.
          throw new AlgorithmException("Algorithm.04");
        }
        outputLength_ = outputLength;
      }
    }
    catch (Exception e) {
      // Codes Algorithm.03 and Algorithm.04 are passed on unchanged. Other failures are wrapped as
      // Algorithm.05.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      else {
        throw new AlgorithmException ("Algorithm.05", e);
      }
    }
  }

  /**
   * Sets the HMAC-SHA1 output length explicitly.<br>
   * This method has an effect on the output length only.
   * @inheritDoc
   */
  public void setOutputLength (int outputLength)
    throws AlgorithmException
  {
    // This setter accepts any positive multiple of 8 up to 160, so 8 is allowed here. The 80-bit
    // lower bound of setParameters is not applied.
    if ((outputLength > 0) 
        && (outputLength <= 160) 
        && (outputLength % 8 == 0))
    {
      outputLength_ = outputLength;
    }
    else {
      throw new AlgorithmException("Algorithm.04");
    }
  }
    
  /**
   * @inheritDoc
   */
  public int getOutputLength()
  {
    return outputLength_;
  }
    
  /**
   * Creates a result DOM <code>Element</code> for this 
   * <code>SignatureAlgorithm</code>. The "HMACOutputLength" parameter
   * element is created only if the output length differs from the default
   * of 160 bits.
   *
   * @param signatureDOMDoc the DOM <code>Document</code> for which the 
   *   <code>Element</code> has to be created
   * @return the result <code>Element</code> (newly created, not registered at
   *   <code>signatureDOMDoc</code>)
   * @exception AlgorithmException is thrown if the result 
   *   <code>Element</code> cannot be created
   */
  public org.w3c.dom.Element toElement (org.w3c.dom.Document signatureDOMDoc)
    throws AlgorithmException
  {
    Utils.checkArgForNull (signatureDOMDoc, "signatureDOMDoc");

    // check for algorithm URI
    if (uri_ == null) {
      throw new AlgorithmException ("Algorithm.20");
    }

    //create "SignatureMethod" element
    Element signatureMethod = signatureDOMDoc.createElementNS (
      "http://www.w3.org/2000/09/xmldsig#", 
      IXSILInit.getInitProperty ("namespacePrefix.XMLSignature")
      + "SignatureMethod");

    // set the algorithm URI
    signatureMethod.setAttributeNS (
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      uri_.toString());

    // create parameters element if necessary
    if (outputLength_ != 160) {
      // The element is only written when the length is not the default. A length of 160 therefore
      // produces no HMACOutputLength child, even if one was parsed.
      Node hmacOutputElement = signatureDOMDoc.createElementNS (
        "http://www.w3.org/2000/09/xmldsig#", 
        IXSILInit.getInitProperty ("namespacePrefix.XMLSignature")
          + "HMACOutputLength");

      hmacOutputElement.appendChild (signatureDOMDoc.createTextNode (
        Integer.toString (outputLength_)));

      // add the parameters element
      signatureMethod.appendChild (hmacOutputElement);
    }
    return signatureMethod;
  }

  /**
   * @inheritDoc
   */
  public InputStream sign()
    throws AlgorithmException
  {
    // The secret key and the input must be set. The input stream is read to its end.
    if (secretKey_ == null) {
      throw new AlgorithmException ("Algorithm.06");
    }
    if (input_ == null) {
      throw new AlgorithmException ("Algorithm.07");
    }

    // The stream covers the first outputLength_/8 bytes of the 20-byte HMAC. For example, 80 bits
    // gives 10 bytes.
    try {
      // get mac object for HMAC-SHA-1 algorithm by using the default or the
      // configured JCE provider
      Mac hmac = jCEProviderName_ == null ? 
        Mac.getInstance (HMAC_SHA1_JCA_ALGID_) :
        Mac.getInstance (HMAC_SHA1_JCA_ALGID_, jCEProviderName_);

      // Initialize with secret key
      hmac.init (secretKey_);
      
      // Create signature (=MAC)
      byte[] actualHMACValue = hmac.doFinal (Utils.readFromInputStream
        (input_));

      // Return as many bytes of the HMAC value as "HMACOutputLength"
      return new ByteArrayInputStream (
        actualHMACValue, 0, outputLength_/8);
    }
    catch (Exception e) {
      throw new AlgorithmException ("Algorithm.08", e);
    }
  }

  /**
   * @inheritDoc
   */
  public boolean verify (InputStream signatureValue)
    throws AlgorithmException
  {
    Utils.checkArgForNull (signatureValue, "signature");
    
    // The HMAC is recomputed through sign(), so the secret key and the input must be set and the
    // input is consumed. Values of different lengths compare as unequal. Failures in sign() arrive
    // wrapped as Algorithm.09.
    try {
      // Just compare this HMAC signature value with the signature value to be
      // verified
      return MessageDigest.isEqual (Utils.readFromInputStream (sign()),
        Utils.readFromInputStream (signatureValue));
    }
    catch (Exception e) {
      throw new AlgorithmException ("Algorithm.09", e);
    }
  }

  /**
   * Sets the signer (secret) key for this <code>SignatureAlgorithm</code>.
   *
   * @param signerKey the secret <code>Key</code> to be used for signature 
   *    creation
   */
  public void setSignerKey (Key signerKey)
  {
    Utils.checkArgForNull (signerKey, "signerKey");
    secretKey_ = signerKey;
  }

  /**
   * Sets the verifier (secret) key for this <code>SignatureAlgorithm</code>.
   *
   * @param verifierKey the secret <code>Key</code> to be used for signature 
   *    verification
   */
  public void setVerifierKey (Key verifierKey)
  {
    Utils.checkArgForNull (verifierKey, "verifierKey");
    // Signing and verification share the same secret key field, so this call replaces the signer
    // key too.
    secretKey_ = verifierKey;
  }

  /**
   * @inheritDoc
   */
  public boolean verifierKeyUnknown()
  {
    // This returns true until either setSignerKey or setVerifierKey has been called.
    return secretKey_ == null;
  }

}
