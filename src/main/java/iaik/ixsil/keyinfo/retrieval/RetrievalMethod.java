package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.TransformInstruction;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.RetrievalMethodException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.DOMUtils;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the KeyInfo <code>RetrievalMethod</code> element as follows:
 *        <pre>
 *         &lt;!ELEMENT RetrievalMethod (Transforms?)&gt;
 *         &lt;!ATTLIST RetrievalMethod
 *            URI       CDATA #REQUIRED
 *            Type    CDATA #IMPLIED &gt;
 *        </pre>
 * The <code>RetrievalMethod</code> element is used to identify <code>KeyInfo</code> that may be used to obtain a verification key.
 * It can be either <code>X509Data</code>, <code>{R|D}SAKeyValue</code>, or a raw X.509 certificate.
 * The <code>Type</code> attribute is used to determine whether the referenced <code>KeyInfo</code> can be processed.
 * The <code>Transforms</code> element is used to specify how the
 * to-be-retrieved object is transformed to its final, usable form.
 * @see TransformInstruction
 * @see KeyProviderImplRetrievalMethod
 */
public class RetrievalMethod extends TransformInstruction {

  /**
   * These flags are passed to the superclass: SIGNING_ for a method built from scratch, VERIFYING_
   * for one parsed from an existing element.
   */
  protected static final boolean SIGNING_ = true;
  protected static final boolean VERIFYING_ = false;
  
  /**
   * Requested type: <code>X509Data</code>
   */
  protected static final int TYPE_X509DATA_ = 0;
  
  /**
   * Requested type: <code>RSAKeyValue</code>
   */
  protected static final int TYPE_RSAKEYVALUE_ = 1;
  
  /**
   * Requested type: <code>DSAKeyValue</code>
   */
  protected static final int TYPE_DSAKEYVALUE_ = 2;

  /**
   * Creates a new <code>RetrievalMethod</code> object from
   * scratch, which may be signed.
   * @param document the owner document that will hold the
   *        XML DOM representation of the transform instruction to be used for signing.
   * @param uRIResolverParameters the parameters containing information
   *        required for dereferencing the different types of
   *        referenced objects.
   * @exception TransformInstructionException if the URI
   *            (or the transforms) are corrupted
   * @see TransformInstruction
   */
  public RetrievalMethod(Document document, 
      URIResolverParameters uRIResolverParameters)
  throws TransformInstructionException {
    // The configured prefix is concatenated with the local name as is, so any separator must be
    // part of the property value. The namespace is always the XML Signature one.
    super(document.createElementNS("http://www.w3.org/2000/09/xmldsig#", 
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") 
            + "RetrievalMethod"), 
            uRIResolverParameters,
        SIGNING_); // signing
  }

  /**
   * Initializes this <code>RetrievalMethod</code> from the
   * specified XML DOM <code>RetrievalMethod</code> element,
   * which may be signed.
   * @param retrievalMethodElem the DOM root element of the <code>RetrievalMethod</code>
   * @param uRIResolverParameters the parameters containing information
   *        required for dereferencing the different types of
   *        referenced objects.
   * @exception TransformInstructionException if <code>retrievalMethodElem</code>
   *            is <code>null</code> or not valid
   * @see TransformInstruction
   */
  public RetrievalMethod(Element retrievalMethodElem,
      URIResolverParameters uRIResolverParameters)
  throws TransformInstructionException {
    super(retrievalMethodElem, 
        uRIResolverParameters,
        VERIFYING_);
  }

  /**
   * Returns the XML DOM representation of this <code>RetrievalMethod</code>. 
   * @return the XML representation of this <code>RetrievalMethod</code> element, which can be signed.
   */
  public Element toElement() {
    // Returns the held element itself, so changes made to it change this method's DOM.
    return transInstrDOMElem_;
  }

  /**
   * Checks if this <code>RetrievalMethod</code> refers an <code>X509Data</code> element.
   * @return <code>true</code> if this <code>RetrievalMethod</code> refers an <code>X509Data</code> element,
   *         <code>false</code> otherwise
   */
  public boolean refersToX509Data() {
    // Type must equal the full URI exactly and case-sensitively, and a missing Type attribute
    // yields false. The four refersTo checks are therefore mutually exclusive.
    return typeAttr_ != null && typeAttr_.getNodeValue() != null ?
        typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#X509Data") : false;
  }

  /**
   * Checks if this <code>RetrievalMethod</code> refers an <code>RSAKeyValue</code> element.
   * @return <code>true</code> if this <code>RetrievalMethod</code> refers an <code>RSAKeyValue</code> element,
   *         <code>false</code> otherwise
   */
  public boolean refersToRSAKeyValue() {
    return typeAttr_ != null && typeAttr_.getNodeValue() != null ?
        typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#RSAKeyValue") : false;
  }

  /**
   * Checks if this <code>RetrievalMethod</code> refers an <code>DSAKeyValue</code> element.
   * @return <code>true</code> if this <code>RetrievalMethod</code> refers an <code>DSAKeyValue</code> element,
   *         <code>false</code> otherwise
   */
  public boolean refersToDSAKeyValue() {
    return typeAttr_ != null && typeAttr_.getNodeValue() != null ?
        typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#DSAKeyValue") : false;
  }

  /**
   * Checks if this <code>RetrievalMethod</code> refers a raw X.509 certificate.
   * @return <code>true</code> if this <code>RetrievalMethod</code> refers a raw X.509 certificate,
   *         <code>false</code> otherwise
   */
  public boolean refersToRawX509Certificate() {
    return typeAttr_ != null && typeAttr_.getNodeValue() != null ?
        typeAttr_.getValue().equals("http://www.w3.org/2000/09/xmldsig#rawX509Certificate") : false;
  }

  /**
   * Dereferences the encapsulated <code>URI</code> attribute, and processes
   * the transforms.
   * @return the <code>X509Data</code> referred from the <code>URI</code> attribute, after applying
   *         the transforms to it
   * @exception iaik.ixsil.exceptions.RetrievalMethodException if a problem with
   *            the encapsulated <code>URI</code> attribute occurs, the
   *            referenced element does not correspond to an <code>X509Data</code>
   *            element, the <code>Type</code> attribute does not match
   *            the signalled type, or a problem with the processing of the transforms occurs
   */
  public X509Data toX509Data() throws RetrievalMethodException {
    return (X509Data)toParsedObject(TYPE_X509DATA_);
  }  

  /**
   * Dereferences the encapsulated <code>URI</code> attribute, and processes
   * the transforms.
   * @return the <code>RSAKeyValue</code> referred from the <code>URI</code> attribute, after applying
   *         the transforms to it
   * @exception iaik.ixsil.exceptions.RetrievalMethodException if a problem with
   *            the encapsulated <code>URI</code> attribute occurs, the
   *            referenced element does not correspond to an <code>RSAKeyValue</code>
   *            element, the <code>Type</code> attribute does not match
   *            the signalled type, or a problem with the processing of the transforms occurs
   */
  public RSAPublicKey toRSAPublicKey() throws RetrievalMethodException {
    return (RSAPublicKey)toParsedObject(TYPE_RSAKEYVALUE_);
  }  

  /**
   * Dereferences the encapsulated <code>URI</code> attribute, and processes
   * the transforms.
   * @return the <code>DSAKeyValue</code> referred from the <code>URI</code> attribute, after applying
   *         the transforms to it
   * @exception iaik.ixsil.exceptions.RetrievalMethodException if a problem with
   *            the encapsulated <code>URI</code> attribute occurs, the
   *            referenced element does not correspond to an <code>DSAKeyValue</code>
   *            element, the <code>Type</code> attribute does not match
   *            the signalled type, or a problem with the processing of the transforms occurs
   */
  public DSAPublicKey toDSAPublicKey() throws RetrievalMethodException {
    return (DSAPublicKey)toParsedObject(TYPE_DSAKEYVALUE_);
  }  
  
  /**
   * If this <code>RetrievalMethod</code> refers a raw X.509 certificate, this method
   * returns the X.509 certificate found at the location specified by the <code>URI</code>.
   * Otherwise a {@link RetrievalMethodException} is thrown.
   * @return the X.509 certificate found at the location specified by the <code>URI</code>.
   * @exception RetrievalMethodException if this RetrievalMethod does not indicate a raw X.509 certificate in the Type
   *            attribute; or a problem with the processing of the transforms occurs
   */
  public X509Certificate toX509Certificate() throws RetrievalMethodException {
    // Type is checked before dereferencing, so a wrong Type fails without resolving the URI.
    if (!refersToRawX509Certificate()) 
      throw new RetrievalMethodException("RetrievalMethod.01", 
          new Object[] {"http://www.w3.org/2000/09/xmldsig#rawX509Certificate"});
    
    try {
      // All transforms are applied, and the result must be an octet stream. A node set result is
      // rejected with RetrievalMethod.08.
      Object result = super.internalProcessTransforms(transforms_.size(),
          false,
          false);
      
      if (result instanceof InputStream) {
        try {
          // Parsed with the IAIK X.509 certificate class; any error raised while parsing becomes
          // RetrievalMethod.09.
          return new iaik.x509.X509Certificate((InputStream)result);
        } catch (Exception e) {
          throw new RetrievalMethodException("RetrievalMethod.09");
        }
      } else {
        throw new RetrievalMethodException("RetrievalMethod.08");
      }
    } catch (TransformInstructionException tie) {
      throw new RetrievalMethodException("RetrievalMethod.02", tie);
    }
  }

  /**
   * Dereferences the encapsulated <code>URI</code> attribute and processes the transforms.
   * @param requestedType the requested type of object to dereference, either <code>TYPE_X509DATA_</code>,
   *        <code>TYPE_RSAKEYVALUE_</code>, or <code>TYPE_DSAKEYVALUE_</code>.
   * @return the result of this keyinfo retrieval method, either an X509Data object, 
   * an RSAPublicKey, or a DSAPublicKey.
   * @exception RetrievalMethodException if a problem occurs.
   */
  protected Object toParsedObject(int requestedType) 
  throws RetrievalMethodException {
    String retrievalMethodType;
    boolean typeMismatch = false;
    switch (requestedType) {
      case TYPE_X509DATA_:
        retrievalMethodType = "http://www.w3.org/2000/09/xmldsig#X509Data";
        typeMismatch = !refersToX509Data();
        break;
      case TYPE_RSAKEYVALUE_:
        retrievalMethodType = "http://www.w3.org/2000/09/xmldsig#RSAKeyValue";
        typeMismatch = !refersToRSAKeyValue();
        break;
      default: 
        retrievalMethodType = "http://www.w3.org/2000/09/xmldsig#DSAKeyValue";
        typeMismatch = requestedType == TYPE_DSAKEYVALUE_ && !refersToDSAKeyValue();        
    }
    
    // The Type attribute is checked against the requested type before the URI is dereferenced.
    if (typeMismatch) 
      throw new RetrievalMethodException("RetrievalMethod.01", 
          new Object[] {retrievalMethodType});
    
    try {
      
      Object result = super.internalProcessTransforms(transforms_.size(),
          false,
          false);
      
      // A node set result is searched directly. Any other result is treated as an octet stream and
      // parsed as XML.
      if (result instanceof NodeList) {
        NodeList nodeList = (NodeList)result;
        
        Element elem = null;
        int i = -1;
        
        // find the first document or element node in the node list
        for (i = 0; i < nodeList.getLength(); i++) { 
          
          // Text, comment and other node types are skipped. Only the first document or element
          // node is used, and any later ones are ignored.
          if (nodeList.item(i).getNodeType() == Node.DOCUMENT_NODE ||
              nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) break;
        }
        
        // i equals the length only when no such node was found, which includes an empty node list.
        if (i == nodeList.getLength()) 
          throw new RetrievalMethodException("RetrievalMethod.03");
        
        // A document node stands for its root element. A document without a root fails with
        // RetrievalMethod.04.
        if (nodeList.item(i).getNodeType() == Node.DOCUMENT_NODE) {
          elem = ((Document)nodeList.item(i)).getDocumentElement();           
          if (elem == null) throw new RetrievalMethodException("RetrievalMethod.04");
          
          return parseElement(elem, requestedType);
        } 
        
        return parseElement((Element)nodeList.item(i), requestedType);
        
      } else { // octet stream
          
          Document rootDoc = null;
          
          // try to parse as XML instance
          try {
            // The stream is parsed without validation, base URI or schemas. A parse
            // failure becomes RetrievalMethod.05.
            rootDoc =  DOMUtils.createDocumentFromXMLInstance((InputStream)result,
                null, // base URI
                DOMUtils.VALIDATION_NO_, // validation
                null, // xsd schemas
                null // schemalocator
            );
          } catch (DOMUtilsException eue) {
            throw new RetrievalMethodException("RetrievalMethod.05", eue);
          }
          
          return parseElement(rootDoc.getDocumentElement(), requestedType);
        } 
    } catch (TransformInstructionException tie) {
      throw new RetrievalMethodException("RetrievalMethod.02", tie);
    }
  }
  
  protected Object parseElement(Element elem, int requestedType) 
  throws RetrievalMethodException {
    
    // This is the local name expected for the requested type. Any value other than the X509Data or
    // RSAKeyValue constant maps to DSAKeyValue.
    String retrievalMethodType = 
      requestedType == TYPE_X509DATA_ ?
          "X509Data" : 
            (requestedType == TYPE_RSAKEYVALUE_ ? "RSAKeyValue" : "DSAKeyValue");
    
    // Matching uses namespace URI and local name, so any prefix is accepted. The element must be
    // exactly the requested type; for example, an RSAKeyValue fetched as DSAKeyValue fails with
    // RetrievalMethod.06.
    if (!"http://www.w3.org/2000/09/xmldsig#".equals(elem.getNamespaceURI()) ||
        !retrievalMethodType.equals(elem.getLocalName())){
      throw new RetrievalMethodException("RetrievalMethod.06", 
          new Object[] {"{" + elem.getNamespaceURI() + "}:" + elem.getLocalName()});
    }
                
    switch (requestedType) {
      case TYPE_X509DATA_:
        X509Data x509Data = null;
        
        try {
          // Parsing is delegated by passing the element as the sole KeyInfo subelement, so index 0
          // holds its X509Data.
          KeyProviderImplX509Data x509KeyProv = new KeyProviderImplX509Data();
          x509KeyProv.setKeyInfoSubelements(new Element[] {elem});
          x509Data = x509KeyProv.getX509DataAt(0);
        } catch (KeyProviderException e) {
          throw new RetrievalMethodException("RetrievalMethod.07", 
              new Object[] {"X509Data"}, e);
        }
        
        return x509Data;
        
      case TYPE_RSAKEYVALUE_:
      case TYPE_DSAKEYVALUE_:
        
        // construct a surrounding KeyValue element to process with
        // KeyProviderImplKeyValue
        
        try {
          // The KeyValue wrapper has no prefix and is created in elem's own document, so
          // appendChild needs no import.
          Element keyValueElem = 
            elem.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#",
                "KeyValue");
          
          // A copy of elem goes under the new KeyValue element, so the retrieved document, which
          // may be the signature document itself, keeps elem in place.
          keyValueElem.appendChild(elem.cloneNode(true));
          
          KeyProviderImplKeyValue keyValProv = new KeyProviderImplKeyValue();
          keyValProv.setKeyInfoSubelements(new Element[] {keyValueElem});
          // The caller casts the returned key to the requested RSA or DSA interface.
          return keyValProv.getVerifierKey();
        } catch (KeyProviderException e) {
          throw new RetrievalMethodException("RetrievalMethod.08", 
              new Object[] {"key"}, e);
        }
        
      default:
        throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }
}
