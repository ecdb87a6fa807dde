/*
 * Implements the base64-decoding transform. The constructor sets its algorithm URI, toElement
 * writes a Transform element carrying that URI, and transform decodes the input. If only a node
 * set was given, transform first joins the list's text nodes into UTF-8 bytes and stores them as
 * the octet input. It then decodes the whole stream and returns the bytes as a new
 * ByteArrayInputStream.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransformImplBase64Decode extends Transform 
{
  /** The default algorithm URI */
  protected static final String DEFAULT_ALGORITHM_URI_ = 
    "http://www.w3.org/2000/09/xmldsig#base64";

  /**
   * Constructor. 
   * Sets the default algorithm URI.
   *
   */
  public TransformImplBase64Decode()
  {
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

    //create "Transform" element
    Element transformDOMElem = signatureDOMDoc.createElementNS (
      "http://www.w3.org/2000/09/xmldsig#", 
      IXSILInit.getInitProperty ("namespacePrefix.XMLSignature")
      + "Transform");

    // set the algorithm URI
    transformDOMElem.setAttributeNS (
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      uri_.toString());

    return transformDOMElem;
  }

  /**
   * @inheritDoc
   */
  public Object transform()
      throws AlgorithmException
  {
    // check for input
    if (inputNodeSet_ == null && inputOctetStream_ == null) 
    { 
      throw new AlgorithmException ("Algorithm.27", 
      new Object[] {"Base 64 Decode"});
    }
    
    // The octet stream wins when both inputs are set. The node set is converted only when no octet
    // stream is present.
    if (inputOctetStream_ == null) 
    {
      try 
      {
        StringBuffer buffer = new StringBuffer();
        // Only TEXT_NODE items are appended; elements, attributes and other node types in the list
        // are ignored, so a list without text yields an empty stream.
        for (int i = 0; i < inputNodeSet_.getLength(); i++) {
          if (inputNodeSet_.item(i).getNodeType() == Node.TEXT_NODE) 
          {
            buffer.append(inputNodeSet_.item(i).getNodeValue());
          }
        }
        // The converted bytes replace inputOctetStream_, so the instance keeps them as its octet
        // input after this call.
        inputOctetStream_ = new ByteArrayInputStream 
          (buffer.toString().getBytes ("UTF8"));
      } 
      catch (Exception ex) 
      {
        throw new AlgorithmException ("Algorithm.34", ex);
      }
    }

    // Read or decode failures surface as Algorithm.30, while node-set conversion failures above
    // surface as Algorithm.34.
    try
    {
      // Decode the base64-encoded octet stream
      byte[] octetStream = Utils.base64Decode (
        Utils.readFromInputStream (inputOctetStream_));

      // Return result
      return new ByteArrayInputStream (octetStream);
    }
    catch (Exception e)
    {
      throw new AlgorithmException ("Algorithm.30", e);
    }
  }

}
