package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class must be used for creating a digital signature.
 */
public class Signer extends SignatureHandler {

  /**
   * The actual signature element.
   */
  protected SignerSignature signature_;

  /**
   * Creates a signer whose document consists of a new ds:Signature element only.
   * @param docURI the document's URI
   * @throws SignatureHandlerException if the signature element cannot be created
   */
  public Signer(URI docURI) throws SignatureHandlerException {
    // useCase_ is set only after the superclass constructor returns, so the base class has already
    // built signatureDocOM_ before this Signer marks its own use case.
    super(docURI);

    useCase_=true;

    try {
      // The element's qualified name is the configured prefix followed directly by "Signature".
      // The prefix is therefore expected either to be empty or to end with its separator, for
      // example "ds:" giving "ds:Signature".
      Element sigElement=signatureDocOM_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
		IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
        "Signature");
	  String sigNSPrefix=IXSILInit.getInitProperty("namespacePrefix.XMLSignature");    
      // This declares the signature namespace on the element itself. An empty prefix gives a
      // default xmlns declaration. Otherwise the last character of the prefix is dropped, so "ds:"
      // gives "xmlns:ds". A non-empty prefix with no trailing separator would lose a real
      // character here.
      sigElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
		"".equals(sigNSPrefix)?"xmlns":"xmlns:"+sigNSPrefix.substring(0,sigNSPrefix.length()-1),
		"http://www.w3.org/2000/09/xmldsig#");
      // The new Signature element becomes the document element, so this document holds nothing but
      // the signature.
      signatureDocOM_.appendChild(sigElement);
      signature_=new Signature(sigElement, this);
	} 
	catch (Exception e)
	{
	  // Any failure while building or wrapping the element is reported as a SignerException
	  // carrying the original cause.
	  throw new SignerException("Signer.01", e);  	  	
	}
  }


  /**
   * This constructor accepts a XML Document object model and the location of the signature.
   * @param doc the XML Document object model
   * @param docURI the document's URI
   * @param signaturePosition the position where the signature will be created; must not be null
   * @exception SignatureHandlerException
   */
  public Signer(Document doc,URI docURI,Position signaturePosition)
    throws SignatureHandlerException
  {
    // The null check on signaturePosition runs only after the superclass has taken the document,
    // so a null position fails after that setup rather than before it.
    super(doc,docURI);
    Utils.checkArgForNull(signaturePosition,"signaturePosition");

    useCase_=true;

    // The Position is resolved by XPath against the document element of the supplied document.
    insertSignature(signaturePosition);
  }

  /**
   * This constructor accepts the parent element of the signature and the location for the signature.
   * @param sigParent the element which will contain the signature
   * @param docURI the document's URI
   * @param signatureLocation the location of the signature, i.e. the child node number of the signature element 
   * within its parent element. If the location is -1 or equal to the number of child nodes of the parent,
   * the signature is appended as last child.
   * @exception SignatureHandlerException
   */
  public Signer(Element sigParent,URI docURI,int signatureLocation)
    throws SignatureHandlerException
  {
    // sigParent must not be null, because its owner document is read before anything else. The
    // signature is created in that owner document, so it can be inserted under sigParent without
    // importing.
    super(sigParent.getOwnerDocument(),docURI);
    
    useCase_=true;
    
    insertSignature(sigParent, signatureLocation);    
  }

  /**
   * This constructor accepts an InputStream containing a XML Document and the position of the signature. 
   * @param xmlInput an InputStream containing the XML Document, which will be signed
   * @param docURI the document's URI
   * @param signaturePosition the position where the signature will be created
   * @exception SignatureHandlerException
   */
  public Signer(InputStream xmlInput,
    URI docURI,
    Position signaturePosition)
    throws SignatureHandlerException
  {
    // Schema URIs and locations are passed as null, so this constructor performs no schema
    // validation.
    this(xmlInput,docURI,signaturePosition,null,null);	
  }


  /**
   * This constructor accepts an InputStream containing a XML Document and the position of the signature. 
   * @param xmlInput an InputStream containing the XML Document, which will be signed
   * @param docURI the document's URI
   * @param signaturePosition the position where the signature will be created
   * @param schemaURIs Schemas for validating the Signature (optional)
   * @param schemaLocations locations of the Schemas
   * @exception SignatureHandlerException
   */
  public Signer(InputStream xmlInput,
    URI docURI,
    Position signaturePosition,
    String schemaURIs,
    String schemaLocations)
    throws SignatureHandlerException
  {
    // The stream is parsed by the superclass, optionally against the given schemas, before the
    // signature position is checked.
    super(xmlInput,docURI,schemaURIs,schemaLocations);
    Utils.checkArgForNull(signaturePosition,"signaturePosition");

    useCase_=true;

    insertSignature(signaturePosition);
  }
 
  /**
   * Creates a manifest.
   * @return a new Manifest with this object as its SignatureHandler.
   */
  public SignerManifest createManifest()
  {
    try {
	// The Manifest element is created in the signature document but not attached to it. The caller
	// decides where it goes, for example inside a ds:Object.
	Element manifestElement=signatureDocOM_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
		IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Manifest");
	  return new Manifest(manifestElement,this);
    }
    catch (ManifestException e)
    {
      // ManifestException is checked, but this method declares none, so a failure surfaces as an
      // unchecked IXSILRuntimeException.
      throw new IXSILRuntimeException("IXSILRuntime.01",e);
    }
  }

  /**
   * Creates a signature properties object.
   */
  public SignatureProperties createSignatureProperties()
  {
    // A new SignatureProperties object is created on each call, with null as its second argument,
    // and is not attached to this signer.
    return new SignatureProperties(signatureDocOM_,null);
  }

  /**
   * Returns the signature created by this object.
   * @return the signature.
   */
  public SignerSignature getSignature()
  {
	// This is null only if construction failed, and in that case the constructor has already
	// thrown.
	return signature_;
  }

  /**
   * Returns with Document OM.
   * @return a Document OM, representing the data of this object.
   */
  public Document toDocument()
  {
    // Namespace declarations are withdrawn before the document is handed out, so the returned DOM
    // reflects that step. Every call repeats it.
    withdrawDistributedNSDeclarations();
    return signatureDocOM_;
  }


  // --------------------------------------------------------------
  // Protected Methods.
  // --------------------------------------------------------------

  protected void insertSignature(Element sigParent,int signatureLocation)
    throws SignatureHandlerException
  {
    /*
     * The signature element is inserted as the signatureLocation-th child of sigParent,
     * before the child node currently at that location. A location of -1 or equal to the
     * number of child nodes appends the signature as last child.
     */
    try {
	Element signature=signatureDocOM_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
		IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"Signature");

	  String sigNSPrefix=IXSILInit.getInitProperty("namespacePrefix.XMLSignature");    
      signature.setAttributeNS("http://www.w3.org/2000/xmlns/",
		"".equals(sigNSPrefix)?"xmlns":"xmlns:"+sigNSPrefix.substring(0,sigNSPrefix.length()-1),
		"http://www.w3.org/2000/09/xmldsig#");
      
      // The child list is read before the signature is inserted, so childCount below counts only
      // the existing children.
      NodeList childNodes=sigParent.getChildNodes();
	  // Valid locations run from -1 to childCount. With 3 children, 0, 1 and 2 insert before that
	  // child, while 3 or -1 append at the end.
	  int childCount=childNodes.getLength();
      
      // A location outside that range is rejected, with the parent's name and the location as
      // message arguments.
      if (signatureLocation < -1 || signatureLocation > childCount) {
		java.lang.Object[] args={sigParent.getNodeName(),
		  new Integer(signatureLocation)};
		throw new SignerException("Signer.02",args);
      }
      
	if (signatureLocation < childCount && signatureLocation >= 0) {
	    sigParent.insertBefore(signature,childNodes.item(signatureLocation));
	}
      else {
	sigParent.appendChild(signature);
      }
      
      signature_=new Signature(signature, this);    	  
    }
    catch (Exception e)
    {
      // A SignerException thrown by the range check is passed on unchanged, so it is not wrapped
      // again as "Signer.03".
      if (e instanceof SignerException)
	throw (SignerException)e;
      else
	throw new SignerException("Signer.03",e);
    }

  }

  protected void insertSignature(Position position)
    throws SignatureHandlerException
  {
    try {
	XPathUtilsInterface xutils=XPathUtilsInterface.getInstance();
	// The XPath expression is evaluated against the document element, using the prefix mappings
	// that the Position supplies.
	xutils.setupContext(position.containerXPathExpr_,
	  signatureDocOM_.getDocumentElement(),
	  position.containerXPathPrefixes_,
	  null);
      
      // The selected container node receives the signature. If nothing matches, the failure
      // surfaces below as "Signer.03".
      Node containerNode=xutils.selectElement(
	signatureDocOM_.getDocumentElement());
      
      Element signature=signatureDocOM_.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
		IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Signature");

	  String sigNSPrefix=IXSILInit.getInitProperty("namespacePrefix.XMLSignature");    
      signature.setAttributeNS("http://www.w3.org/2000/xmlns/",
		"".equals(sigNSPrefix)?"xmlns":"xmlns:"+sigNSPrefix.substring(0,sigNSPrefix.length()-1),
		"http://www.w3.org/2000/09/xmldsig#");
      
      NodeList childNodes=containerNode.getChildNodes();
      
      // Unlike the element-based variant, -1 is not accepted here. The offset must lie between 0
      // and the child count, and equal to the count means append.
      if (position.containerOffset_ < 0 || 
	  position.containerOffset_ > childNodes.getLength())
      {
	java.lang.Object[] args={position.containerXPathExpr_,
	  new Integer(position.containerOffset_)};
	throw new SignerException("Signer.02",args);
      }
      
      // An offset below the child count inserts before that child. For example, offset 0 places
      // the signature first.
      if (position.containerOffset_ < childNodes.getLength())
      {
	containerNode.insertBefore(signature,
	  childNodes.item(position.containerOffset_));
      }
      else 
      {
	containerNode.appendChild(signature);
      }
      
      signature_=new Signature(signature, this);
    }
	catch (Exception e)
	{
	  // The range error is passed on as it is, and any other exception, XPath failures included,
	  // is wrapped.
	  if (e instanceof SignerException)
	    throw (SignerException)e;
	  else
	    throw new SignerException("Signer.03",e);
	}
  }


}
