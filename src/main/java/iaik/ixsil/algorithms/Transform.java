package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Represents a transformation algorithm.<br>
 * Each subclass represents one of the algorithms for transformation of signed 
 * data as defined in the W3C recommendation for XML Signatures (e.g., XSLT 
 * transform, canonicalization, etc.).<br>
 * The type of the input and output values are specified for each algorithm
 * depending on the actual functionality of the algorithm itself
 * (transfrom type). 
 */
public abstract class Transform extends Algorithm
{
  // instance variables

  /** The Octet <code>Stream</code> to be transformed */
  protected InputStream inputOctetStream_;

  /** The <code>NodeSet</code> to be transformed */
  protected NodeList inputNodeSet_;
  
  /**
   * The (optional) URI identifying the <code>InputStream</code>'s source.
   * This parameter is especially useful with XPath, XSLT and XFilter 
   * transforms whose semantics depend on the source of the data.<br>
   * When transforming an octet stream, this parameter determines the base URI,
   * and for same-document URI-references, RetrievalMethods, and XPointer
   * references, this information is used for dereferencing the URI. If the
   * <code>inputURI</code> parameter is not specified, then transform 
   * application MUST use the same-document URI-reference provided by the
   * <code>Reference</code> URI.
   */
  protected URI inputURI_;


  /**
   * Transforms the input <code>Stream</code> as determined by the 
   * <code>URI</code>specified for this <code>Transform</code>.
   *
   * @return the result of the transform, either an octet or a node <code>
   *   Stream </code>
   * @exception AlgorithmException may be thrown in case of algorithm-
   *   specific errors
   */
  public abstract Object transform() throws AlgorithmException;

  /**
   * Sets the input <code>Stream</code> for this <code>Transform</code>.<br>
   * Possibly, a URI identifying the <code>InputStream</code>'s source is
   * already available this time. Do not forget to set it. May be 
   * <code>null</code>.
   * 
   * @param input the input <code>Stream</code>
   * @param inputURI the optional URI identifying the <code>Stream</code>'s 
   * source
   */
  public void setInput (InputStream input, URI inputURI)
  {
    // Only the octet stream field is set. A node set from an earlier call stays in place, and each
    // subclass decides which input wins. inputURI_ is always overwritten, possibly with null.
    Utils.checkArgForNull (input, "input");
    inputOctetStream_ = input;
    inputURI_ = inputURI;
  }

  /**
   * Sets the input <code>Node</code>s for this <code>Transform</code>.<br>
   * Possibly, a URI identifying the input <code>NodeList</code>'s source is
   * already available this time. Do not forget to set it. May be 
   * <code>null</code>.
   *
   * @param input the input <code>NodeList</code>
   * @param inputURI the optional URI identifying the <code>Stream</code>'s 
   * source 
   */
  public void setInput (NodeList input, URI inputURI)
  {
    // Only the node set field is set. An octet stream from an earlier call stays in place.
    // inputURI_ is always overwritten, possibly with null.
    Utils.checkArgForNull (input, "input");
    inputNodeSet_ = input;
    inputURI_ = inputURI;
  }

  /**
   * Copies the namespace declarations of each element of the context's
   * document onto its child elements where they are not already present.
   *
   * @param context an element of the document to be processed
   * @param optimize whether XSLT stylesheets inside the enclosing
   *   <code>Signature</code> element are skipped
   * @return the list of added namespace declaration attributes
   */
  public static List distributeNSDeclarations (org.w3c.dom.Element context, boolean optimize)
  {
    // The whole owner document is walked from its root. context only supplies the document and the
    // Signature used when optimize is on.
    List addedNSDecls = new ArrayList();

    Document doc = context.getOwnerDocument();
    DocumentTraversal docTraversal = DOMUtils.getDocumentTraversal (doc);
    NodeIterator nodeIterator 
      = docTraversal.createNodeIterator (
        doc, NodeFilter.SHOW_ALL, null, true);

    // This is a stack of the open ancestors. Because the iterator visits nodes in document order,
    // popping until the top is the parent always finds the parent. The document element is the
    // first element visited and is pushed without a lookup.
    List elementHierarchy = new ArrayList();
    for (Node nd = nodeIterator.nextNode(); nd != null; nd = nodeIterator.nextNode())
    {
      if (nd.getNodeType() == Node.ELEMENT_NODE)
      {
        Element elem = (Element)nd;
        
        if (optimize)
        {
          // Skipping a stylesheet advances the shared iterator past the stylesheet's descendants.
          elem = skipStylesheetElem (elem, context, nodeIterator);
          if (elem == null)
          {
            // A null result means the iterator ended inside a skipped stylesheet, so no elements
            // remain.
            return addedNSDecls;
          }
        }
        
        if (elem != doc.getDocumentElement())
        {
          // get parent Element of current element
          Element parentElem
            = (Element)elementHierarchy.get (elementHierarchy.size()-1);

          while (elem.getParentNode() != parentElem)
          {
            elementHierarchy.remove (elementHierarchy.size()-1);
            parentElem
              = (Element)elementHierarchy.get (elementHierarchy.size()-1);
          }

          // get all NS declarations of the parent element
          NamedNodeMap parentAttrs = parentElem.getAttributes();

          // The parent was processed earlier, so its attribute map already holds declarations
          // copied from higher ancestors. Every element therefore ends up with all in-scope
          // declarations.
          for (int i = 0; i < parentAttrs.getLength(); i++)
          {
            Attr currAttr = (Attr)parentAttrs.item (i);
            String currQName = currAttr.getName();
            String currNS = currAttr.getNamespaceURI();
            String currNSValue = currAttr.getValue();

            // if there is no such namespace declaration already present 
            // on this element
            // AND
            // if this attribute is a namespace declaration
            if (   (elem.getAttributeNodeNS (currNS, currAttr.getLocalName()) == null)
                && (currQName.equals ("xmlns") || currQName.startsWith ("xmlns:")))
            {
              // distribute namespace declaration
              Attr addedNSDecl = elem.getOwnerDocument()
                .createAttributeNS (currNS, currQName);
              addedNSDecl.setNodeValue (currNSValue);
              elem.setAttributeNodeNS (addedNSDecl);
              // Copies are recorded so that withdrawDistributedNSDeclarations can remove exactly
              // these attributes later.
              addedNSDecls.add (addedNSDecl);
            }
          }
        }

        elementHierarchy.add (elem);
      }
    }

    return addedNSDecls;
  }
  
  /**
   * If <code>elem</code> is an XSLT stylesheet inside the same
   * <code>Signature</code> element as <code>context</code>, advances the
   * iterator past the stylesheet.
   *
   * @return <code>elem</code> if nothing is skipped, the first element after
   *   the stylesheet, or <code>null</code> if there is none
   */
  protected static Element skipStylesheetElem (
      Element elem, Element context, NodeIterator nodeIterator) 
  {
    // 1) Test, if current element is of form "stylesheet"/"transform" and in
    // namespace "http://www.w3.org/1999/XSL/Transform"
    if (!("stylesheet".equals (elem.getLocalName())
        || "transform".equals (elem.getLocalName()))
      || !"http://www.w3.org/1999/XSL/Transform".equals (elem.getNamespaceURI()))
    {
      // skip test
      return elem;
    }

    // look if the context is inside a <Signature> element
    Node walker = context;
    // This finds the nearest XML Signature element that is the context or one of its ancestors.
    Element enclosingSig = null;
    while ((walker != null)
        && (walker.getNodeType() == Node.ELEMENT_NODE))
    {
      if ("Signature".equals (walker.getLocalName()) 
        && "http://www.w3.org/2000/09/xmldsig#".equals (walker.getNamespaceURI()))
      {
        enclosingSig = (Element)walker;
        break;
      }
      walker = walker.getParentNode();
    }

    // If the context is not inside a Signature, no stylesheet is skipped.
    if (enclosingSig == null)
    {
      // skip test
      return elem;
    }
    
    // 2) Check, if current element is inside or outside the 
    // <Signature> element

    // look if the current element is inside a <Signature> element
    walker = elem.getParentNode();
    // This finds the nearest Signature ancestor of the stylesheet.
    Element endSig = null;
    while ((walker != null)
        && (walker.getNodeType() == Node.ELEMENT_NODE))
    {
      if ("Signature".equals (walker.getLocalName()) 
        && "http://www.w3.org/2000/09/xmldsig#".equals (walker.getNamespaceURI()))
      {
        endSig = (Element)walker;
        break;
      }
      walker = walker.getParentNode();
    }

    // Only stylesheets inside the same Signature as the context are skipped.
    if (enclosingSig != endSig)
    {
      // skip test
      return elem;
    }

    // Nodes are consumed from the shared iterator until the first element that is not a descendant
    // of the stylesheet. That element is returned for normal processing.
    Element nextElem = null;
    while (true)
    {
      nextElem = null;
      Node nextNode = nodeIterator.nextNode();
      if (nextNode == null)
      {
        break;
      }
      else if (nextNode.getNodeType() == Node.ELEMENT_NODE)
      {
        nextElem = (Element)nextNode;
        
        // look if nextElem is inside the current XSLT stylesheet
        // if not, we have found our new context
        walker = nextElem.getParentNode();
        boolean inside = false;
        while ((walker != null) 
               && (walker.getNodeType() == Node.ELEMENT_NODE))
        {
          if (walker == elem) // current element is the XSLT stylesheet
          {
            inside = true;
            break;
          }
          walker = walker.getParentNode();
        }
        if (!inside)
        {
          // nextElem is the 1st element outside the current XSLT stylesheet
          return nextElem;
        }
      }
    }

    // The iterator is exhausted, so no element follows the stylesheet.
    return null;
  }


  /**
   * Removes namespace declarations previously added by
   * {@link #distributeNSDeclarations} from their owner elements.
   *
   * @param document an element of the processed document
   * @param addedNSDecls the list of added namespace declaration attributes
   */
  public static void withdrawDistributedNSDeclarations (
      org.w3c.dom.Element document, List addedNSDecls)
  {
    Utils.checkArgForNull (document, "document");
    Utils.checkArgForNull (addedNSDecls, "addedNSDecls");

    // Only attributes owned by this element's document are removed.
    Document doc = document.getOwnerDocument();
    
    for (int i = 0; i < addedNSDecls.size(); i++) 
    {
      if (! (addedNSDecls.get (i) instanceof Attr)) 
      {
        // Entries before a non-Attr entry have already been removed when this exception is thrown.
        throw new IXSILIllegalArgumentException (
            "IXSILIllegalArgument.02");
      } 
      else 
      {
        Attr addedNSDecl = (Attr) addedNSDecls.get (i);
        // Attributes from another document, or already detached, are skipped, so calling this
        // twice is harmless.
        if ((doc == addedNSDecl.getOwnerDocument()) 
            && (addedNSDecl.getOwnerElement() != null)) 
        {
          addedNSDecl.getOwnerElement().removeAttributeNode (addedNSDecl);
        }
      }
    }
  }

}
