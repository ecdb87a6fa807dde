package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents an algorithm for creating RSA signatures.
 */
public class SignatureAlgorithmImplRSA extends SignatureAlgorithm
{
  /** The default algorithm URI */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

  /** The JCA identifier for the corresponding algorithm implementation */
  protected static final String RSA_JCA_ALGID_ = "SHA1withRSA";


  // instance variables

  /** The RSA private key */
  protected RSAPrivateKey privateKey_;

  /** The RSA public key */
  protected RSAPublicKey publicKey_;


  /**
   * Constructor. 
   * Sets the default algorithm URI.
   *
   */
  public SignatureAlgorithmImplRSA()
  {
    // The URI constant is fixed, so a URIException is treated as an internal error.
    try {
      setURI (new URI (DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException e) {
      // should never occur
      throw new IXSILRuntimeException ("IXSILRuntime.01", e);
    }
  }
    
  /**
   * @inheritDoc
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

    return signatureMethod;
  }

  /**
   * @inheritDoc
   */
  public InputStream sign()
    throws AlgorithmException
  {
    // The private key and the input must be set. The input stream is read to its end, so it can be
    // signed only once.
    if (privateKey_ == null) {
      throw new AlgorithmException ("Algorithm.15");
    }
    if (input_ == null) {
      throw new AlgorithmException ("Algorithm.16");
    }
    // Unlike DSA, the JCA RSA signature bytes are used directly as the signature value, with no
    // re-encoding.
    try {
      // get signature object for RSA algorithm by using the default or the
      // configured JCE provider
      Signature signAlg = jCEProviderName_ == null ? 
        Signature.getInstance (RSA_JCA_ALGID_) :
        Signature.getInstance (RSA_JCA_ALGID_, jCEProviderName_);

      // Initialize with private key
      signAlg.initSign (privateKey_);
      
      // Add data to process
      signAlg.update (Utils.readFromInputStream (input_));

      // Create signature
      byte[] signatureValue = signAlg.sign();

      // Return signature value
      return new ByteArrayInputStream (signatureValue);
    }
    catch (Exception e) {
      throw new AlgorithmException ("Algorithm.17", e);
    }
  }

  /**
   * @inheritDoc
   */
  public boolean verify (InputStream signatureValue)
    throws AlgorithmException
  {
    Utils.checkArgForNull (signatureValue, "signature");

    // A public key and the input are required. A missing input reports the same Algorithm.11 code
    // as DSA.
    if (publicKey_ == null) {
      throw new AlgorithmException ("Algorithm.18");
    }
    
    if (input_ == null) {
      throw new AlgorithmException ("Algorithm.11");
    }

    try {
      // get signature object for RSA algorithm by using the default or the
      // configured JCE provider
      Signature signAlg = jCEProviderName_ == null ?
        Signature.getInstance (RSA_JCA_ALGID_) :
        Signature.getInstance (RSA_JCA_ALGID_, jCEProviderName_);
    
      // Initialize with public key
      signAlg.initVerify (publicKey_);

      // Add data to process
      signAlg.update (Utils.readFromInputStream (input_));

      // Verify signature
      return signAlg.verify (Utils.readFromInputStream (signatureValue));
    }
    catch (Exception e) {
      // AlgorithmExceptions keep their own code. Any other failure becomes Algorithm.19.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      else {
        throw new AlgorithmException ("Algorithm.19", e);
      }
    }

  }

  /**
   * Sets the signer (private) key for this <code>SignatureAlgorithm</code>.
   *
   * @param signerKey the RSA <code>RSAPrivateKey</code> to be used for 
   *    signature creation
   */
  public void setSignerKey (RSAPrivateKey signerKey)
  {
    Utils.checkArgForNull (signerKey, "signerKey");
    privateKey_ = signerKey;
  }

  /**
   * @inheritDoc
   */
  public void setVerifierKey (Key verifierKey)
    throws AlgorithmException
  {
    Utils.checkArgForNull (verifierKey, "verifierKey");
    // Keys that are not RSA public keys are rejected, and any key already set stays in place.
    if (!(verifierKey instanceof RSAPublicKey)) {
      throw new AlgorithmException ("Algorithm.35");
    }
    publicKey_ = (RSAPublicKey)verifierKey;
  }

  /**
   * @inheritDoc
   */
  public boolean verifierKeyUnknown()
  {
    // This returns true until setVerifierKey has accepted a key.
    return publicKey_ == null;
  }
}
