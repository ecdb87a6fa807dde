package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default KeyInfo <b>KeyValue</b> <code>KeyProvider</code> implementation.
 * This class provides default implementations of the 
 * <code>KeyProvider</code> methods {@link #getVerifierKey()} and
 * {@link #getKeyInfoSubelements()} for the ds:KeyValue
 * KeyInfo subelement.<br><em>Note: The only supported KeyValue
 * types are ds:RSAKeyValue and ds:DSAKeyValue.</em>
 */
public class KeyProviderImplKeyValue 
  implements KeyProviderInterface {
  
  
  /**
   * The java.security.KeyFactory algorithm identifier for 
   * the RSA algorithm.
   */
  protected final static String RSA_JCA_ALGID_ = "RSA";
  
  
  /**
   * The java.security.KeyFactory algorithm identifier for 
   * the DSA algorithm.
   */
  protected final static String DSA_JCA_ALGID_ = "DSA";


  /**
   * The verifier key processed or output by this default 
   * key provider.
   */
  protected Key verifierKey_;
  
  /**
   * Document of the input signature (needed for constructing
   * of ds:KeyValue element(s)).
   */
  protected Document signatureDOMDoc_;  

  /**
   * Enough for verification via setKeyInfoSubelements; getKeyInfoSubelements then fails with
   * KeyProvider.12 because no document is set.
   */
  public KeyProviderImplKeyValue() {

  }

  /**
   * Creates a new <code>KeyValue</code> key provider instance.
   * 
   * @param signatureDOMDoc XML-Signature DOM document into which
   * newly generated {@link #getKeyInfoSubelements() KeyInfo}-KeyValue 
   * XML-Signature structures must be placed. 
   * 
   * @exception IllegalArgumentException If the signatureDOMDoc argument is
   * <code>null</code>.
   */
  public KeyProviderImplKeyValue(Document signatureDOMDoc) {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;
  }


  /**
   * {@inheritDoc}
   */
  public Key getVerifierKey() throws KeyProviderException {
    // Stays null until setKeyInfoSubelements finds an RSA or DSA key value, or setVerifierKey is
    // called. Throwing here lets KeyManagerImpl move on to the next provider.
    if (verifierKey_ == null)
      throw new KeyProviderException("KeyProvider.01");

    return verifierKey_;
  }
  
  
  /**
   * {@inheritDoc}
   */ 
  public void setURIResolverParameters(URIResolverParameters parameters){
    /* not used */
  }
  
  
  /**
   * {@inheritDoc}
   */ 
  public Element[] getKeyInfoSubelements() 
    throws KeyProviderException
  {
    // The document is checked even when no key is set, so a provider built without a document
    // always fails here.
    if (signatureDOMDoc_ == null) {
      throw new KeyProviderException("KeyProvider.12");
    }

 
    if(verifierKey_ != null){
      Element keyValue = signatureDOMDoc_.createElementNS(
                          "http://www.w3.org/2000/09/xmldsig#",
                          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                          "KeyValue");

      // Child order Modulus then Exponent follows the XML-Signature RSAKeyValue schema; reordering
      // would produce output other implementations reject.
      if (verifierKey_ instanceof RSAPublicKey) {

        BigInteger publicExponent = ((RSAPublicKey)verifierKey_).getPublicExponent();
        BigInteger modulus = ((RSAPublicKey) verifierKey_).getModulus();
        
        Node rsaKeyValue = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "RSAKeyValue");

        Node rsaModulus = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "Modulus");
        rsaModulus.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(modulus))));
        rsaKeyValue.appendChild(rsaModulus);
        
        Node rsaExponent = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "Exponent");
        rsaExponent.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(publicExponent))));
        rsaKeyValue.appendChild(rsaExponent);

        keyValue.appendChild(rsaKeyValue);

      }else if(verifierKey_ instanceof DSAPublicKey){
         BigInteger P = ((DSAPublicKey) verifierKey_).getParams().getP();
         BigInteger Q = ((DSAPublicKey) verifierKey_).getParams().getQ();
         BigInteger G = ((DSAPublicKey) verifierKey_).getParams().getG();
         BigInteger pubY = ((DSAPublicKey) verifierKey_).getY();
         
         Node dsaKeyValue = signatureDOMDoc_.createElementNS(
                                 "http://www.w3.org/2000/09/xmldsig#",
                                 IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                                 "DSAKeyValue");
         
        Node dsaP = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "P");
        dsaP.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(P))));
        dsaKeyValue.appendChild(dsaP);
         
        Node dsaQ = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "Q");
        dsaQ.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(Q))));
        dsaKeyValue.appendChild(dsaQ);

        Node dsaG = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "G");
        dsaG.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(G))));
        dsaKeyValue.appendChild(dsaG);
        
        Node dsaY = signatureDOMDoc_.createElementNS(
                              "http://www.w3.org/2000/09/xmldsig#",
                              IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                              "Y");
        dsaY.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(pubY))));
        dsaKeyValue.appendChild(dsaY);

        keyValue.appendChild(dsaKeyValue);
      }else{
        // Unreachable through setVerifierKey, which admits only RSA and DSA public keys; reached
        // only if a subclass sets verifierKey_ to another type.
        throw new IXSILRuntimeException("IXSILRuntime.01");
      }
      Element[] retval = new Element[1];
      retval[0] = keyValue;
      return retval;
    }else{
      // No key yields an empty array rather than an exception, so KeyManagerImpl simply adds no
      // child for this provider.
      return new Element[0];
    }
  }


  /**
   * {@inheritDoc}
   */  
  public void setKeyInfoSubelements(Element[] keyValueSubelements) 
    throws KeyProviderException
  {
    Element rsaKeyValue, dsaKeyValue;
    byte[] encodedValue;
    BigInteger modulus, pubExp;
    
    Utils.checkArgForNull(keyValueSubelements, "keyValueSubelements");
    // Only the first element is examined; further ds:KeyValue elements passed in are ignored.
    Utils.checkArgForCondition("keyValueSubelements", keyValueSubelements.length < 1);
    rsaKeyValue = DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0],
                                                      "http://www.w3.org/2000/09/xmldsig#",
                                                      "RSAKeyValue",
                                                      1);

    if(rsaKeyValue != null){
      encodedValue = getBase64DecodedText(getChildElement(rsaKeyValue, "Exponent"));
      // Signum 1 treats the decoded bytes as unsigned big-endian. For example, the byte 0x80
      // becomes 128, not -128.
      pubExp = new BigInteger(1,encodedValue);

      encodedValue = getBase64DecodedText(getChildElement(rsaKeyValue, "Modulus"));
      modulus = new BigInteger(1,encodedValue);

      try{
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, pubExp);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA_JCA_ALGID_);
        
        this.verifierKey_ = keyFactory.generatePublic(keySpec);
        
      }catch(Exception ce){
        throw new KeyProviderException("KeyProvider.16",
                                       ce);
      }
    }else{
      // RSA takes precedence: DSA is looked for only when no RSAKeyValue child exists.
      dsaKeyValue = DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0], 
                                                         "http://www.w3.org/2000/09/xmldsig#",
                                                         "DSAKeyValue",
                                                         1);
      
      // With neither RSAKeyValue nor DSAKeyValue present, this returns without error and leaves
      // verifierKey_ unchanged, so the failure appears only later in getVerifierKey.
      if(dsaKeyValue != null){
        BigInteger P;
        BigInteger Q;
        BigInteger G;
        BigInteger pubY;
        
        encodedValue = getBase64DecodedText(getChildElement(dsaKeyValue, "P"));
        P = new BigInteger(1,encodedValue);

        encodedValue = getBase64DecodedText(getChildElement(dsaKeyValue, "Q"));
        Q = new BigInteger(1,encodedValue);        

        encodedValue = getBase64DecodedText(getChildElement(dsaKeyValue, "G"));
        G = new BigInteger(1,encodedValue);
        
        encodedValue = getBase64DecodedText(getChildElement(dsaKeyValue, "Y"));
        pubY = new BigInteger(1,encodedValue);

        try{
          DSAPublicKeySpec keySpec = new DSAPublicKeySpec(pubY, P, Q, G);
          KeyFactory keyFactory = KeyFactory.getInstance(DSA_JCA_ALGID_);
          
          this.verifierKey_ = keyFactory.generatePublic(keySpec);
          
        }catch(Exception ce){
          throw new KeyProviderException("KeyProvider.16",
                                         ce);
        }

        
      }
    }
  }


  /**
   * Explicitly sets the verifier key used by 
   * this KeyProvider default implementation.
   * <em>Note: Currently only RSA and DSA
   * public verifier keys are supported!</em>
   * 
   * @param key The explicit verifier key. Only RSA and DSA
   * public verifier keys are supported!
   * 
   * @exception IllegalArgumentException if an unsupported verifier key type
   * has been provided as argument.
   */
  public void setVerifierKey(Key key) {
    // A null key fails this check too, since instanceof is false for null.
    Utils.checkArgForCondition("verifierKey", 
                               !((key instanceof RSAPublicKey || key instanceof DSAPublicKey)));
                               
    verifierKey_ = key;
  }


  /**
   * Transforms RSA/DSA public values into an appropriate base64 representation as required 
   * by the XML-Signature specification.
   * 
   * @param bigInt The public RSA/DSA value.
   * 
   * @return The base64 representation of the input RSA/DSA value.
   * 
   * @exception IllegalArgumentException If an RSA/DSA
   * modulus,exponent,P,Q,G,Y <= 0.
   */
  protected byte[] bigInteger2Base64(BigInteger bigInt) {
    // Only strictly positive values are accepted; zero and negatives throw
    // IllegalArgumentException.
    Utils.checkArgForCondition("bigPositiveInt", bigInt.signum() != 1);
    byte[] modArr = bigInt.toByteArray();
    // toByteArray adds a leading zero sign byte when the top bit is set; it is removed to give the
    // unsigned form. For example, 128 gives [0x00, 0x80], trimmed to [0x80].
    if (modArr[0] == 0) {
      byte[] tmp = modArr;
      modArr = new byte[tmp.length - 1];
      System.arraycopy(tmp, 1, modArr, 0, tmp.length - 1);
    }
    try{
      return Utils.base64Encode(modArr);
    }catch(Exception ioe){
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }

  
  /**
   * Retrieves child element of a specified parent element.
   * 
   * @param parent The specified parent element.
   * @param tagName The tagname (localname) of the child element.
   *
   * @return Returns the first child element of the specified
   * parent element with a tag name equal to the toplevel XML-Signature namespace
   * and a localname equal to the given tagName.
   */
  protected Element getChildElement(Element parent, String tagName) 
    throws KeyProviderException
  {
    Element child;
    
    child = DOMUtils.getChildElementByTagNameNS(parent, 
                                                "http://www.w3.org/2000/09/xmldsig#",
                                                tagName,
                                                1);
    if(child == null){
        Object[] params = {tagName, parent.getNodeName()};
        throw new KeyProviderException("KeyProvider.02",
                                       params);
    }else{
        return child;
    }
  }

  /**
   * Returns the base64 decoded text content of the specified element
   * <b>element</b>.
   * 
   * @param element The specified element.
   * 
   * @return The base64 decoded text content of the specified
   * element.
   */
  protected byte[] getBase64DecodedText(Element element) throws KeyProviderException{
    Node child = element.getFirstChild();
    // Only a single leading text node is read. Leading whitespace split from the text, a comment,
    // or CDATA before the value makes this fail, and text after the first node is ignored.
    if(child == null || child.getNodeType() != Node.TEXT_NODE){
      Object[] params = {element.getNodeName()};
      throw new KeyProviderException("KeyProvider.03",
                                     params);
    }else{
      // getBytes uses the platform default charset; base64 text is ASCII, so the result does not
      // depend on that charset.
      byte[] textByteVal = child.getNodeValue().getBytes();
      byte[] decodedTextByteVal;
      
      try{
        decodedTextByteVal = Utils.base64Decode(textByteVal);
      }catch(Exception e){
        Object[] params = {element.getNodeName()};
        throw new KeyProviderException("KeyProvider.04",
                                       params);
      }
      return decodedTextByteVal;
    }
  }  
}
