package iaik.ixsil.algorithms;

import iaik.asn1.ASN1;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents an algorithm for creating DSA signatures.
 */
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm
{

  // class variables

  /** The default algorithm URI */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

  /** The JCA identifier for the corresponding algorithm implementation */
  protected static final String DSA_JCA_ALGID_ = "SHA1withDSA";


  // instance variables

  /** The DSA private key */
  protected DSAPrivateKey privateKey_;

  /** The DSA public key */
  protected DSAPublicKey publicKey_;


  /**
   * Constructor. 
   * Sets the default algorithm URI.
   *
   */
  public SignatureAlgorithmImplDSA()
  {
    // The URI constant is fixed and well formed, so a URIException here is treated as an internal
    // error and rethrown unchecked.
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
    // Both the private key and the input must be set before signing. The input stream is read to
    // its end, so it can be signed only once.
    if (privateKey_ == null) {
      throw new AlgorithmException ("Algorithm.10");
    }
    if (input_ == null) {
      throw new AlgorithmException ("Algorithm.11");
    }
    try {
      // get signature object for DSA algorithm by using the default or the
      // configured JCE provider
      Signature signAlg = jCEProviderName_ == null ? 
        Signature.getInstance (DSA_JCA_ALGID_) :
        Signature.getInstance (DSA_JCA_ALGID_, jCEProviderName_);

      // Initialize with private key
      signAlg.initSign (privateKey_);
      
      // Add data to process
      signAlg.update (Utils.readFromInputStream (input_));

      // Create signature
      byte[] jcaSignatureValue = signAlg.sign();

      // The signature value consists of an ASN.1-encoded sequence of two
      // integers r and s.
      ASN1 asn1 = new ASN1 (jcaSignatureValue);
      // The JCA "SHA1withDSA" output is a DER SEQUENCE of two INTEGERs. Component 0 is r and
      // component 1 is s.
      INTEGER r = (INTEGER) asn1.getComponentAt (0);
      INTEGER s = (INTEGER) asn1.getComponentAt (1);
      // BigInteger.toByteArray() returns two's complement bytes. A value with its top bit set gets
      // a leading zero byte (21 bytes), and a value with leading zero bytes comes out shorter than
      // 20. Both are brought to exactly 20 bytes.
      byte[] value_r
        = removeSignumAndAlign20 (((BigInteger)r.getValue()).toByteArray());
      byte[] value_s
        = removeSignumAndAlign20 (((BigInteger)s.getValue()).toByteArray());

      // Both r and s must have a length of 20 bytes.
      byte[] signatureValue = new byte[40];
      // The XML Signature DSA value is the 20-byte r followed by the 20-byte s, 40 bytes in all.
      System.arraycopy (value_r, 0, signatureValue, 0, 20);
      System.arraycopy (value_s, 0, signatureValue, 20, 20);
    
      // Return signature value
      return new ByteArrayInputStream (signatureValue);
    }
    catch (Exception e) {
      // Every failure, including a cast error on an unexpected encoding, is reported as
      // Algorithm.12.
      throw new AlgorithmException ("Algorithm.12", e);
    }
  }

  /**
   * @inheritDoc
   */
  public boolean verify (InputStream signatureValue)
    throws AlgorithmException
  {
    Utils.checkArgForNull (signatureValue, "signature");

    // A public key and the input are required. The input stream is read to its end during
    // verification.
    if (publicKey_ == null) {
      throw new AlgorithmException ("Algorithm.13");
    }
    
    if (input_ == null) {
      throw new AlgorithmException ("Algorithm.11");
    }

    try {
      // Read in the signature value.
      byte[] buffer = Utils.readFromInputStream (signatureValue);

      // Signature value must be 40 bytes long.
      if (buffer.length != 40) {
        // This exception is thrown inside the try block and passes through the catch unchanged,
        // keeping code Algorithm.37.
        throw new AlgorithmException ("Algorithm.37");
      }

      // The JCA implementation expects an ASN.1-encoded sequence of two
      // integers r and s.
      byte[] value_r = new byte[21];
      // Each array is one byte longer than the value, and byte 0 stays zero.
      byte[] value_s = new byte[21];

      // Signum must be 0
      System.arraycopy (buffer, 0, value_r, 1, 20);
      // With the zero byte in front, BigInteger always reads the value as positive. For example, a
      // first value byte of 0x80 would otherwise give a negative number.
      System.arraycopy (buffer, 20, value_s, 1, 20);

      BigInteger r = new BigInteger (value_r);
      BigInteger s = new BigInteger (value_s);

      // Create ANS1-encoded sequence containing the two integers r and s.
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent (new INTEGER (r));
      seq.addComponent (new INTEGER (s));
      // The raw 40 bytes are converted back into the DER SEQUENCE that Signature.verify expects.
      byte[] jcaSignatureValue = new ASN1 (seq).toByteArray();

      // get signature object for DSA algorithm by using the default or the
      // configured JCE provider
      Signature signAlg = jCEProviderName_ == null ? 
        Signature.getInstance (DSA_JCA_ALGID_) :
        Signature.getInstance (DSA_JCA_ALGID_, jCEProviderName_);
    
      // Initialize with public key
      signAlg.initVerify (publicKey_);

      // Add data to process
      signAlg.update (Utils.readFromInputStream (input_));

      return signAlg.verify (jcaSignatureValue);
    }
    catch (Exception e) {
      // AlgorithmExceptions thrown above keep their own code. Any other failure becomes
      // Algorithm.14.
      if (e instanceof AlgorithmException) {
        throw (AlgorithmException)e;
      }
      else {
        throw new AlgorithmException ("Algorithm.14", e);
      }
    }
  }

  /**
   * Sets the signer (private) key for this <code>SignatureAlgorithm</code>.
   *
   * @param signerKey the DSA <code>DSAPrivateKey</code> to be used for 
   *    signature creation
   */
  public void setSignerKey (DSAPrivateKey signerKey)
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
    // Keys that are not DSA public keys are rejected, and any key already set stays in place.
    if (!(verifierKey instanceof DSAPublicKey)) {
      throw new AlgorithmException ("Algorithm.36");
    }
    publicKey_ = (DSAPublicKey)verifierKey;
  }

  /**
   * @inheritDoc
   */
  public boolean verifierKeyUnknown()
  {
    // This returns true until setVerifierKey has accepted a key.
    return publicKey_ == null;
  }

  /**
   * Ensures, that the given byte array has length of 20 bytes and contains
   * no signum.
   *
   * @param ar the byte array
   * @return the byte array containing the 20 least significant bytes of the
   *   given byte array
   */
  protected byte[] removeSignumAndAlign20 (byte[] ar)
  {
    // Create new array of 20 bytes filled with zeros
    byte[] result = new byte[20];
    Arrays.fill (result, (byte)0);

    // A 21-byte array is taken to carry one leading sign byte, which is dropped. A shorter array
    // is right-aligned with zero padding, e.g. 19 bytes are copied to offset 1. An array longer
    // than 21 bytes makes arraycopy throw, which sign() reports as Algorithm.12.
    if (ar.length == 21) {
      // Remove signum byte
      System.arraycopy (ar, 1, result, 0, 20);
    }
    else {
      // Align ar to 20 bytes
      System.arraycopy (ar, 0, result, 20 - ar.length, ar.length);
    }
    return result;
  }
}
