/*
 * Holds one XSLT stylesheet element and runs it as a signature transform. The stylesheet comes
 * from a Transform element's children, from a given DOM element, or from a parsed XML stream.
 * toElement wraps it in a ds:Transform element, and transform() compiles it, turns node-set input
 * into canonical bytes if needed, and returns the output as a byte stream. A stylesheet must be
 * set before toElement or transform is called, and input comes through the inherited node-set or
 * octet-stream fields.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Transform Implementation for "http://www.w3.org/TR/1999/REC-xslt-19991116".
 * <BR>A <EM>Transform XML </EM> embedding a Parameter stylesheet
 */

public class TransformImplXSLT extends Transform {  

  /** See Transform schema as defined in "http://www.w3.org/TR/1999/REC-xslt-19991116".  */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xslt-19991116";

  /**
   * Both setStyleSheet methods require the stylesheet root to have this namespace together with
   * the local name stylesheet; setParameters looks up its child by the same pair.
   */
  protected static final String NAMESPACE_URI_XSLT_ = "http://www.w3.org/1999/XSL/Transform";

  protected static final String STYLESHEET_TAG_ = "stylesheet";

  /**
   * Kept by reference rather than copied, so changes the caller makes to that DOM later show up in
   * toElement and transform.
   */
  protected Element styleSheetDOMElem_ = null;

  /**
   * Optional; initTransformer installs it on both the factory and the compiled transformer.
   */
  protected URIResolver uRIResolver_ = null;
  /**
   * Rebuilt by initTransformer on every transform call, so any earlier instance is replaced.
   */
  protected Transformer transformer_ = null;

  /**
   * Only used as the base URI when compiling; setParameters leaves it unchanged, so a value from
   * an earlier setStyleSheet call stays in effect.
   */
  protected URI styleSheetURI_ = null;
  
  // Constructors

  /** Constructs a new <CODE>TransformImplXSLT</CODE> object. */   
  public TransformImplXSLT () {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException urie) {
      // Should never happen.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }

  }

  // Methods

  public void setParameters (Element transformElement)
  throws AlgorithmException {
      
    // Validate arguments.
    Utils.checkArgForNull(transformElement, "transformElement");

    // Index 1 selects the first matching child, because counting starts at 1; any further
    // stylesheet children are not read.
    Element styleSheetElem = 
      DOMUtils.getChildElementByTagNameNS (
        transformElement, 
        NAMESPACE_URI_XSLT_,
        STYLESHEET_TAG_,       
        1
      );
      
    if (styleSheetElem == null)
      throw new AlgorithmException ("Algorithm.38");
       
    // XXX We may clone it to protect it from being changed.           
    this.styleSheetDOMElem_ = styleSheetElem;
  }

  /**
   * The element must be an XSLT stylesheet element by local name and namespace. The URI may be
   * null, in which case initTransformer falls back to the input URI as base.
   */
  public void setStyleSheet (Element styleSheetDOMElem, URI styleSheetURI)
    throws AlgorithmException {

    // Validate parameters.
    Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem");
    Utils.checkArgForCondition(
      "styleSheetDOMElem",
      !STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName())
    );
    Utils.checkArgForCondition(
      "styleSheetDOMElem",
      !NAMESPACE_URI_XSLT_.equals(
        styleSheetDOMElem.getNamespaceURI()
      )
    );
     
    // XXX We may clone it to protect it from being changed.            
    this.styleSheetDOMElem_ = styleSheetDOMElem;
    this.styleSheetURI_ = styleSheetURI;
  }

  public void setStyleSheet (InputStream styleSheetXMLStream, URI styleSheetURI)
    throws AlgorithmException {
    // Validate parameters.
    
    Utils.checkArgForNull (styleSheetXMLStream, "styleSheetXMLStream");   
    try {
    
      // Parsed without validation, with the given URI passed to the parser; parse failures
      // reported as DOMUtilsException are wrapped as Algorithm.40.
      Document stylesheetDOMDoc = 
        DOMUtils.createDocumentFromXMLInstance(
          styleSheetXMLStream,
          styleSheetURI,
          DOMUtils.VALIDATION_NO_,
          null,
          null
        );
      Element stylesheetDOMElem =
        stylesheetDOMDoc.getDocumentElement();
      if (stylesheetDOMElem == null)       
        throw new AlgorithmException ("Algorithm.38");
        
      // A document whose root is, for example, a template element is rejected with Algorithm.39,
      // and the message carries that local name and its namespace.
      if (
        (!STYLESHEET_TAG_.equals(stylesheetDOMElem.getLocalName())) ||
        (!NAMESPACE_URI_XSLT_.equals(
          stylesheetDOMElem.getNamespaceURI()
        ))
      )
        throw new AlgorithmException (
          "Algorithm.39",
          new Object[] {stylesheetDOMElem.getLocalName() + " in NS " +
          	stylesheetDOMElem.getNamespaceURI()}
        );
        
      this.styleSheetDOMElem_ = stylesheetDOMElem;
      this.styleSheetURI_ = styleSheetURI;
      
    }  catch (DOMUtilsException dombe) {
      throw new AlgorithmException ("Algorithm.40", dombe);      
    }  
  }
   
  /**
   * Returns the XSLT stylesheet <CODE>Element</CODE>.
   */ 
  public Element getStyleSheetElement () {
     return styleSheetDOMElem_;
  }

  public URI getStyleSheetURI() {
    return styleSheetURI_;
  }

  public void setURIResolver(URIResolver resolver) {
    uRIResolver_ = resolver;
  }

  public URIResolver getURIResolver() {
    return uRIResolver_;
  }

  public Element toElement (Document signatureDOMDoc)
  throws AlgorithmException {   

    // Validate parameters and check for errors in this object.
    Utils.checkArgForNull (signatureDOMDoc, "signatureDOMDoc");

    if (this.uri_ == null)
      throw new AlgorithmException ("Algorithm.20");
       
    if (styleSheetDOMElem_ == null)
      throw new AlgorithmException ("Algorithm.41");      

    // Finally build the Transform object.
    // According to the XML Signature Schema, the Transform Element must
    // have an Algorithm attribute, which is an URI, and a stylesheet
    // child element as defined in the XSLT schema (no prefix)!

    // E.g. <ds:Transform Algorithm="http://www.w3.org/TR/1999/REC-xslt-19991116">
    //             <stylesheet version="1.0" xmlns="http://www.w3.org/1999/XSL/Transform">
    //                 <output method="text" />
    //             </stylesheet>
    //         </ds:Transform>
    
    // OFCOURSE WE HAVE TO USE XMLSIGNATURE NAMESPACE FOR 
    // SIGNATURE SCHEMA OBJECTS!
    Element transformElem = 
      signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
          "Transform"
      );
    transformElem.setAttributeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      this.uri_.toString()
    );
     
    // A stylesheet from another document is deep-copied via importNode because DOM nodes cannot be
    // appended across documents.
    if (
      signatureDOMDoc !=
        this.styleSheetDOMElem_.getOwnerDocument()) {
          transformElem.appendChild(
            signatureDOMDoc.importNode(this.styleSheetDOMElem_, true)
          );                
    }
    else {
      // Same document: appendChild moves the held element itself, which detaches it from its
      // previous parent, and the field now points into the new Transform element.
      transformElem.appendChild(this.styleSheetDOMElem_);
    }      

    return transformElem;
  }
    
  public Object transform()   
  throws AlgorithmException {

    if (inputNodeSet_ == null && inputOctetStream_ == null)
      throw new AlgorithmException (   
        "Algorithm.27",
        new Object [] {"XSLT"}
      );

    // Validate parameters
    if (this.styleSheetDOMElem_ == null)
      throw new AlgorithmException ("Algorithm.41");

    // Compiling first means a bad stylesheet fails with Algorithm.42 before any input is
    // canonicalized.
    initTransformer();

    // if no inputOctetStream, set inputNodeSet as input
    if (inputOctetStream_ == null) {
      // canonicalize inputNodeSet
      try {
	      // Node-set input is serialized with canonical XML, and the result is stored in the
	      // octet-stream field, which therefore stops being null after this call.
	      TransformImplCanonicalXML c14n = new TransformImplCanonicalXML();
        c14n.setInput(inputNodeSet_, null);
        inputOctetStream_ = (InputStream) c14n.transform();
      } catch (Exception e) {
        throw new AlgorithmException("Algorithm.44", e);
      }
      
    }

    try {
      Source source = new StreamSource(inputOctetStream_);
      // The whole transformation output is buffered in memory and returned as a new stream over
      // those bytes.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      StreamResult result = new StreamResult(output);
      transformer_.transform(source, result);
      return new ByteArrayInputStream(output.toByteArray());
    } catch (TransformerException te) {
      throw new AlgorithmException("Algorithm.45", te);
    }
  }

  private void initTransformer()
  throws AlgorithmException {

    try {
      // Base URI: the stylesheet URI, else the input URI.
      String base = null;
      // The base URI used to resolve relative references comes from the stylesheet URI first, then
      // the input URI. If both are null, no base URI is given.
      if (this.styleSheetURI_ != null)
        base = this.styleSheetURI_.toString();
      else if (this.inputURI_ != null)
        base = this.inputURI_.toString();

      TransformerFactory transFactory = TransformerFactory.newInstance();
      // Secure processing is switched on so the XSLT processor applies its resource limits and
      // restrictions.
      transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      if (this.uRIResolver_ != null) {
        transFactory.setURIResolver(this.uRIResolver_);
      }

      // Importing into a fresh document makes the stylesheet the root of a standalone document.
      // This leaves the held element untouched and gives DOMSource a whole document rather than a
      // nested element.
      Document tmpDoc =
        DOMUtils.createDocumentFromScratch();

      Element tmpEl =
        (Element) tmpDoc.importNode(this.styleSheetDOMElem_, true);
      tmpDoc.appendChild(tmpEl);

      Source stylesource = 
        new DOMSource(
          tmpDoc, 
          base
        );
      // Any failure here or above, including an unsupported feature, is wrapped as Algorithm.42.
      transformer_ = transFactory.newTransformer(stylesource);
      // The resolver is also set on the transformer itself.
      if (this.uRIResolver_ != null) {
        transformer_.setURIResolver(this.uRIResolver_);
      }
    } catch(Exception e) {
      throw new AlgorithmException("Algorithm.42", e);
    }
  }
}
