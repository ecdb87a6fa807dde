package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Transform Implementation for "http://www.w3.org/2002/06/xmldsig-filter2".
 * <BR>A <EM>Transform XML </EM> embedding a Parameter <EM>XPath Filter 2</EM>
 */
public class TransformImplXPath2 extends Transform {

  /** See Transform schema as defined in "http://www.w3.org/TR/xmldsig-filter2/". */ 
  public final static int FILTER_MODE_INTERSECT_ = 0;       
  public final static int FILTER_MODE_SUBTRACT_ = 1;
  public final static int FILTER_MODE_UNION_ = 2;
  public final static String [] FILTER_MODE_VALUES_ = {   
    "intersect",  
    "subtract", 
    "union"
  };       

  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";

  protected static final String NAMESPACE_URI_ = "http://www.w3.org/2002/06/xmldsig-filter2";

  protected static final String NAMESPACE_PREFIX_ = "xf2:";

  protected static final String PARAMETER_ELEMENT_NAME_ = "XPath";

  protected static final String FILTER_ATTRIBUTE_NAME_ = "Filter";

  protected List xPathFilters_ = null;

  protected ArrayList currentNodeAncestors_;

  /** Constructs a new <CODE>TransformImplXPath2</CODE> object. */   
  public TransformImplXPath2 () {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException urie) {
      // Should never happen.
      throw new IXSILRuntimeException("IXSILRuntime.01", urie);
    }
  }

  public void setParameters(Element transformElement)
  throws AlgorithmException {
      
    // Note: XPath Filter 2 has one or more parameters element, but NOT one or 
    // more XPath filter expressions! So we are fine here in accepting
    // as input the "Transform" DOM element (according to the API spec).

    // Validate arguments.
    Utils.checkArgForNull(transformElement, "transformElement");

    try {
      Element xPath2DOMElem;
      String filterValue;
      // The child index is 1-based. The loop ends at the first missing "XPath" child, so the
      // filters keep document order.
      for(int i = 1; true; i++) {
        // The XPath Filter 2 Transform has one or more "XPath" parameter elements.
        // So we accept i = 1 to n "XPath" children!      
        xPath2DOMElem =
          DOMUtils.getChildElementByTagNameNS (
            transformElement,
            NAMESPACE_URI_, 
            PARAMETER_ELEMENT_NAME_,        
            i
          );
      
        // No "XPath" child at all is an error (Algorithm.24). Running out after at least one child
        // ends normally.
        if (xPath2DOMElem == null) {
          // Done.
          if (i==1)
            throw new AlgorithmException ("Algorithm.24");
          else
            return;
        }   
            
        // The list is created lazily and never cleared here, so a second call appends its filters
        // after those already present.
        if (xPathFilters_ == null)
          xPathFilters_ = new ArrayList();
          
        XPathFilter curXPathFilter = new XPathFilter();
        xPathFilters_.add(curXPathFilter);
        curXPathFilter.xPathDOMElem_ = xPath2DOMElem;
          
        // remove leading and trailing whitespaces
        String xPathExpr = DOMUtils.getCharacterData(curXPathFilter.xPathDOMElem_).trim();

        if (xPathExpr == null)
          throw new AlgorithmException ("Algorithm.25");
  
        curXPathFilter.xPath_ = xPathExpr;
          
        filterValue =
          curXPathFilter.xPathDOMElem_.getAttributeNS(
            null,
            FILTER_ATTRIBUTE_NAME_
          );
        
        // A missing or unrecognised Filter value matches nothing, so filterMode_ keeps its int
        // default 0, which is FILTER_MODE_INTERSECT_.
        for (int j = 0; j < FILTER_MODE_VALUES_.length; j++) {
          if (FILTER_MODE_VALUES_[j].equals(filterValue)) {
            curXPathFilter.filterMode_ = j;
            break;
          }   
        }
      }  // Loop, accepting all "XPath" elements.
    }
    catch (Exception e) {
      // An AlgorithmException passes through unwrapped so Algorithm.24 reaches the caller as is;
      // any other failure is wrapped as Algorithm.26.
      if (e instanceof AlgorithmException)
        throw (AlgorithmException) e;

      throw new AlgorithmException ("Algorithm.26", e);
    }
  }

  public void addXPathFilter (String xPath, int mode, Map nsDecls) {
    addXPathFilter(xPath, mode, nsDecls, null);
  }

  // package visibility
  void addXPathFilter (
	  String xPath, 
	  int mode, 
	  Map nsDecls, 
	  Node contextNode
  ) {   
    
    XPathFilter curXPathFilter = new XPathFilter();

    // Validate parameters.
    Utils.checkArgForNull(xPath, "xPath");
    // The condition describes the rejected case: an empty expression is refused, as is a mode
    // outside the three FILTER_MODE_ constants.
    Utils.checkArgForCondition("xPath", "".equals(xPath));
    curXPathFilter.xPath_ = xPath;
    Utils.checkArgForCondition(
      "mode",
      (FILTER_MODE_INTERSECT_ != mode) &&
      (FILTER_MODE_SUBTRACT_ != mode)  &&
      (FILTER_MODE_UNION_ != mode)
    );    
    curXPathFilter.filterMode_ = mode;
    if ((nsDecls != null) &&
        (nsDecls.size() > 0)) {

      // Check the map.
      Iterator it = nsDecls.keySet().iterator();
      Object prefix, uri;
      while (it.hasNext()) {
        prefix = it.next();
        uri = nsDecls.get(prefix);
        // Every key must be a String and every value an iaik URI, because toElement casts both
        // without further checks.
        if (!(prefix instanceof String) ||
        	!(uri instanceof URI))          	
          throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", new Object[]{"nSDeclarations"});
      }
      curXPathFilter.nSDeclarations_ = nsDecls;
    }
    // May be null; transform then evaluates against the document node of the input node-set.
    curXPathFilter.contextNode_ = contextNode;

    if (xPathFilters_ == null)
      xPathFilters_ = new ArrayList();

    // Keep the XPath object in order.
    xPathFilters_.add(curXPathFilter);
  }

  /**
   * Entries follow filter order.
   */
  public NodeList getXPath2Elements() {
    
    List result = new ArrayList(xPathFilters_.size());
    Iterator it = xPathFilters_.iterator();
    while (it.hasNext())
      result.add(((XPathFilter) it.next()).xPathDOMElem_);
    
    return DOMUtils.listToNodeList(result);  
  }

  /**
   * Generates the Signature Transform Element that corresponds to this 
   * <CODE>Transform</CODE> object. 
   
   * @param signatureDOMDoc The DOM document object that should own this 
   * generated DOM element. The generated DOM element is not yet a member of
   * this document.
   * @return The generated Signature Transform Element.
   * @exception AlgorithmException If any error occurs .. 
   * @see iaik.ixsil.algorithms.Transform#setParameters   
   */  
  public Element toElement (Document signatureDOMDoc)
  throws AlgorithmException {   

    // Validate parameters and check for errors in this object.
    Utils.checkArgForNull (signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null)
      throw new AlgorithmException ("Algorithm.20");
                      
    if (xPathFilters_ == null)
      throw new AlgorithmException ("Algorithm.46");

    // Finally build the Transform object.
    // According to the XML Signature Schema, the Transform Element must
    // have an Algorithm attribute, which is an URI; here it gets one or
    // more XPath parameter elements.

    // OFCOURSE WE HAVE TO USE XMLSIGNATURE NAMESPACE FOR SIGNATURE SCHEMA OBJECTS!
    Element transformDOMElem = 
      signatureDOMDoc.createElementNS(
        "http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
          "Transform"
      );        
    transformDOMElem.setAttributeNS(
      IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
      "Algorithm",
      uri_.toString()
    );  

    // Generate the XPath 2 Filter elements.
    XPathFilter curXPathFilter;
    // Each filter's xPathDOMElem_ is replaced by the element built here, which later serves as the
    // namespace context for its expression.
    for (int i = 0; i < xPathFilters_.size(); i++) {
      
      curXPathFilter = (XPathFilter) xPathFilters_.get(i);
      
      // Build XPath element.
      curXPathFilter.xPathDOMElem_ = signatureDOMDoc.createElementNS (
        NAMESPACE_URI_, 
        NAMESPACE_PREFIX_ + PARAMETER_ELEMENT_NAME_
      );
      transformDOMElem.appendChild(curXPathFilter.xPathDOMElem_);
      
      // Set XPath expression.
      Text xPathTextNode = signatureDOMDoc.createTextNode(curXPathFilter.xPath_);       
      curXPathFilter.xPathDOMElem_.appendChild(xPathTextNode);
      
      // Set "Filter" attribute.
      curXPathFilter.xPathDOMElem_.setAttributeNS(
        null,
        FILTER_ATTRIBUTE_NAME_, 
        FILTER_MODE_VALUES_[curXPathFilter.filterMode_]
      );
      
      // Set Namespace declaration of default Namespace URI declaration (with prefix).
      curXPathFilter.xPathDOMElem_.setAttributeNS(
        "http://www.w3.org/2000/xmlns/",
          
        // The generated document is separate and unattached (but maybe the
        // final document will be attached), so we keep it simple for element only
        // Namespace qualification.
        "xmlns:" + 
          // remove colon from prefix
          NAMESPACE_PREFIX_.substring(0, NAMESPACE_PREFIX_.length()-1),
        NAMESPACE_URI_
      );
         
      // Set Namespace declarations.
      if (curXPathFilter.nSDeclarations_ != null) {
        String prefix;
        URI nsURI;
        Iterator it = curXPathFilter.nSDeclarations_.keySet().iterator();
        while (it.hasNext()) {
          // These casts rely on the type check done in addXPathFilter.
          prefix = (String) it.next();
          nsURI = (URI) curXPathFilter.nSDeclarations_.get(prefix);
          curXPathFilter.xPathDOMElem_.setAttributeNS(
            "http://www.w3.org/2000/xmlns/", 
            "xmlns:" + 
              prefix,
            nsURI.toString()
          );
        }
      }
    }            
    return transformDOMElem;
  }

  public Object transform () throws AlgorithmException {

    if (inputNodeSet_ == null && inputOctetStream_ == null)
      throw new AlgorithmException (   
        "Algorithm.27",
        new Object [] {"XPath Filter 2"}
      );
      
    if (xPathFilters_ == null)
      throw new AlgorithmException ("Algorithm.46");

    if (inputNodeSet_ == null) {
      // compute the input node-set!
      try {
        Document backingDocument = DOMUtils.createDocumentFromXMLInstance(
          inputOctetStream_,
          inputURI_,
          DOMUtils.VALIDATION_NO_,
          null,
          null
        );
        Transform.distributeNSDeclarations(
          backingDocument.getDocumentElement(),
          false
        );
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        // Selects every element, text, attribute and namespace node below the document element,
        // turning the parsed octets into a full node-set.
        xPathUtils.setupContext(
			    "(.//. | .//@* | .//namespace::*)",
          backingDocument.getDocumentElement(),
          null,
          null);
        inputNodeSet_ = xPathUtils.selectNodeSet(backingDocument);     

      } catch (Exception urie) {
        throw new AlgorithmException ("Algorithm.33",urie);
        }
    }

    // If the input node-set is empty we can save the calculation.
    // Watch out here not to return the inputSet_!
    if (inputNodeSet_.getLength() == 0)
      return DOMUtils.listToNodeList(new ArrayList());
    
    int i;
    XPathFilter curXPathFilter;
    ArrayList tmpList;
    NodeList tmpNodeList;

    // Pre-compute the new node-sets.
    for (i = 0; i < xPathFilters_.size(); i++) {      

      curXPathFilter = (XPathFilter) xPathFilters_.get(i);

      tmpList = new ArrayList();
      // The XPath element is passed as the namespace source so prefixes in the expression resolve
      // against its in-scope declarations.
      tmpList.add(curXPathFilter.xPathDOMElem_);
      NodeList localDeclsNodeList = DOMUtils.listToNodeList(tmpList);

      // Selfchecking ;-) Checking if a here() is referencing
      // a DOM document, which is different from the current Transform input.
      checkBackingDOM(curXPathFilter.xPath_, curXPathFilter.xPathDOMElem_);

      try {
        XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
        xPathUtils.setupContext(
          curXPathFilter.xPath_,
          curXPathFilter.xPathDOMElem_,
          null,
          localDeclsNodeList
        );

        Node contextDOMNode;
        if (curXPathFilter.contextNode_ != null) {
          // Scan this node.
          contextDOMNode = curXPathFilter.contextNode_;
        } else {
          // No context Node set by caller.
          // Set context node to the DOM document node of the input node-set,
          // so that the / expression refers to the same DOM root node.
          // This allows to reference other nodes than those in the input node-set
          // according to XPath Filter 2 spec.
          // Take the document itself if possible or otherwise the owner
          // document of the first node.
          contextDOMNode = inputNodeSet_.item(0);
          if (contextDOMNode.getNodeType() != Node.DOCUMENT_NODE) {
             contextDOMNode = contextDOMNode.getOwnerDocument();
          }
        }

        tmpNodeList = 
          xPathUtils.selectNodeSet(
            contextDOMNode
          );

        // A HashSet gives constant-time membership, which the per-node tests below need because
        // they probe every set for every node and ancestor.
        curXPathFilter.setS_ = nodeList2HashSet (tmpNodeList);

      } catch (Exception e) {
        // The filter number in the message is 1-based.
        throw new AlgorithmException ("Algorithm.47", new Object [] {new Integer(i+1)}, e);
      }
    }

    int filtersSize = xPathFilters_.size();

    // Add an initial union filter that holds the document node.
    XPathFilter initial = new XPathFilter();
    initial.filterMode_ = FILTER_MODE_UNION_;
    Node inputDocNode = inputNodeSet_.item(0);
    if (inputDocNode.getNodeType() != Node.DOCUMENT_NODE) {
      inputDocNode = inputDocNode.getOwnerDocument();
    }
    initial.setS_ = new HashSet(1);
    initial.setS_.add(inputDocNode);
    
    // Inserted at index 0 so every node finds a union at index 0 or later; it is removed again
    // after traversal.
    xPathFilters_.add(0, initial);

    HashSet filterResult = new HashSet();

    // Safe cast: inputDocNode is either the input's document node or an owner document.
    Document backingDoc = (Document) inputDocNode;

    Node parentNode;
    Node curNode;

    // The iterator walks in document order but never yields attributes, so these are handled in
    // the element branch below.
    NodeIterator it = DOMUtils.getDocumentTraversal(backingDoc).createNodeIterator(backingDoc, NodeFilter.SHOW_ALL, null, true);
    // introduce a possible document node entry
    this.currentNodeAncestors_ = new ArrayList();
    while ((curNode = it.nextNode()) != null) {

      // The document node has no parent, so the ancestor stack stays empty for it.
      if (curNode.getNodeType() != Node.DOCUMENT_NODE) {

        // attach node as child and sibling to parent
        parentNode = curNode.getParentNode();

        this.setAsParent(parentNode);
      }

      if (this.addToFilterNodeList(curNode)) {
        filterResult.add(curNode);
      }

      // if we have an element, look into its attributes
      if (curNode.getNodeType() == Node.ELEMENT_NODE) {

        NamedNodeMap attrsList = ((Element) curNode).getAttributes();

        for (int attrIndex = 0; attrIndex < attrsList.getLength(); attrIndex++) {

          Attr curAttr = (Attr) attrsList.item(attrIndex);

          // attach attribute as child to parent
          parentNode = curAttr.getOwnerElement();

          // An attribute's ancestors are its owner element plus that element's ancestors, so the
          // owner element is pushed like a parent.
          this.setAsParent(parentNode);

          if (this.addToFilterNodeList(curAttr)) {
            filterResult.add(curAttr);
          }

        }
      }
    }

    tmpList = new ArrayList();

    Node curINode;
    // The result keeps the order of the input node-set and contains only input nodes, even where a
    // filter selects nodes outside it.
    for (i=0; i < this.inputNodeSet_.getLength(); i++) {
      curINode = inputNodeSet_.item(i);
      if (filterResult.contains(curINode)) {
        tmpList.add(curINode);
      }
    }

    // Must come before the cleanup loop so indices 0..filtersSize-1 address only the caller's
    // filters.
    xPathFilters_.remove(0);

    // release the per-run data of the filters
    for (i=0; i < filtersSize; i++) {
      curXPathFilter = (XPathFilter) this.xPathFilters_.get(i);
      curXPathFilter.setS_ = null;
    }

    return DOMUtils.listToNodeList(tmpList);
  }

  /**
   * Returns the index of the last union whose subtree-expanded set holds the node, or -1. Only
   * filters after that union can still remove the node.
   */
  protected int getLastUnionFilterSetSExpandedPos(Node curNode) {
    int filterOperationsSize = this.xPathFilters_.size();

    for (int i = filterOperationsSize - 1; i >= 0; i--) {

      XPathFilter curXPathFilter = (XPathFilter) this.xPathFilters_.get(i);

      if (((curXPathFilter.filterMode_ == FILTER_MODE_UNION_)) &&
          (this.isInFilterResultSetSExpanded(i, curNode))) {
            return i;
      }
    }

    return -1;
  }

  /**
   * True when every intersect filter from startIndex on contains the node or one of its ancestors;
   * with no intersect filters it is true.
   */
  protected boolean isInAllSubsequentIntersectFilterSetSExpanded(
      int startIndex, Node curNode) {
        
          XPathFilter curXPathFilter;

    int filterOperationsSize = this.xPathFilters_.size();

    for (int i = startIndex; i < filterOperationsSize; i++) {

      curXPathFilter = (XPathFilter) this.xPathFilters_.get(i);

      if (((curXPathFilter.filterMode_ == FILTER_MODE_INTERSECT_)) &&
          !(this.isInFilterResultSetSExpanded(i, curNode))) {
        return false;
      }
    }

    return true;

  }

  /**
   * True when no subtract filter from startIndex on contains the node or one of its ancestors.
   */
  protected boolean isInNoSubsequentSubtractFilterSetSExpanded(int startIndex,
      Node curNode) {
        
          XPathFilter curXPathFilter;

    int filterOperationsSize = this.xPathFilters_.size();

    for (int i = startIndex; i < filterOperationsSize; i++) {

      curXPathFilter = (XPathFilter) this.xPathFilters_.get(i);

      if (((curXPathFilter.filterMode_ == FILTER_MODE_SUBTRACT_)) &&
          (this.isInFilterResultSetSExpanded(i, curNode))) {
        return false;
      }
    }

    return true;
  }

  /**
   * "Expanded" means the node counts as selected when it or any current ancestor is in setS_.
   * currentNodeAncestors_ must already describe curNode.
   */
  protected boolean isInFilterResultSetSExpanded(int index, Node curNode) {
    XPathFilter curXPathFilter = (XPathFilter) xPathFilters_.get(index);
    Node curAncestorNode;

    // reversed, because if one ancestor is in set, all others are in it, too

    for (int i = this.currentNodeAncestors_.size() - 1; i >= 0; i--) {
      curAncestorNode = (Node) this.currentNodeAncestors_.get(i);
      if (curXPathFilter.setS_.contains(curAncestorNode)) {
        return true;
      }
    }
    return curXPathFilter.setS_.contains(curNode);
  }

  /**
   * Keeps currentNodeAncestors_ as the chain from the document to parentNode, relying on
   * document-order traversal. Going down pushes one level. Going up pops until the top matches:
   * with [doc, a, b] and parent a, b is popped and a stays on top. The first call pushes the
   * document node, which ends every pop sequence.
   */
  protected void setAsParent(Node parentNode) {
    if (this.currentNodeAncestors_.size() == 0) {
      this.currentNodeAncestors_.add(parentNode);
    } else {
      Node ancestorNode;
      ancestorNode = (Node) this.currentNodeAncestors_.get(this.currentNodeAncestors_.size() - 1);
      if (ancestorNode.equals(parentNode)) {
        return;
      } else {
        if (ancestorNode.equals(parentNode.getParentNode())) {
          currentNodeAncestors_.add(parentNode);
        } else {
          // elements must have a true ancestor
          this.currentNodeAncestors_.remove(this.currentNodeAncestors_.size() - 1);
          setAsParent(parentNode);
        }
      }
    }
  }

  /**
   * A node is kept iff some union covers it and, after the last such union, every intersect covers
   * it and no subtract does.
   */
  protected boolean addToFilterNodeList(Node curNode) {
	  
    int curUnionIndex = this.getLastUnionFilterSetSExpandedPos(curNode);

    return (curUnionIndex >= 0) &&
           (this.isInAllSubsequentIntersectFilterSetSExpanded(curUnionIndex + 1,
      curNode)) &&
           (this.isInNoSubsequentSubtractFilterSetSExpanded(curUnionIndex +
      1, curNode));
  }

  protected HashSet nodeList2HashSet(NodeList list) {
    HashSet result = new HashSet(list.getLength());
    for (int i = 0; i < list.getLength(); i++)
      result.add(list.item(i));

    return result;
  }

  /**
   * Only a text search for "here()" triggers the check. The first input node with an owner
   * document decides; a document node has none and is skipped.
   */
  protected void checkBackingDOM (String xPath, Element xPathDOMElem) throws AlgorithmException {
      
    // Selfchecking ;-) Checking if a here() is referencing
    // a DOM document, which is different from the current Transform input.
    int indexOfHere = xPath.indexOf("here()");
    if (indexOfHere != -1) {
      Document backingDoc = null;
      Node aNode;
      for (int i = 0; i < inputNodeSet_.getLength(); i++) {
        aNode = inputNodeSet_.item(i);
        if ((backingDoc = aNode.getOwnerDocument()) != null)
          break;
      }
      
      // Enforce that here() and its element have the same ownerDocument if
      // input node-set has a common (non-null) backing document.
      if (
        (backingDoc != null) &&
        (backingDoc != xPathDOMElem.getOwnerDocument())
      )
        throw new AlgorithmException("Algorithm.51");
    }
  }

  /**
   * A helper class to hold a XPath expression, the corresponding XPath 
   * filter mode and (optionally) a mapping of name space prefixes to name 
   * space URIs. 
   */   
  protected class XPathFilter {

    /** An XPath expression. */
    public String xPath_;         

    /** The XPath filter mode; possible values are FILTER_MODE_INTERSECT_,
     * FILTER_MODE_SUBTRACT_ and FILTER_MODE_UNION_.
     */
    public int filterMode_;

    /** A mapping from name space prefixes to name space URIs. */
    public Map nSDeclarations_;

    /** A Context node. */
    public Node contextNode_;
    
    /** The DOM Element which contains the XPath expression. */
    public Element xPathDOMElem_;
    
    /** The node-set selected by the XPath expression. */
    public HashSet setS_;
  }

  protected class NSDeclaration {  
  
  public String nSPrefix_;
  public String nSURI_;
  
  public NSDeclaration (String nSPrefix, String nSURI) {
    nSPrefix_ = nSPrefix;
    nSURI_ = nSURI;
  }
  
  }
  
}
