package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class CanonicalXMLSerializerImpl
implements
CanonicalXMLSerializerInterface,
ExclusiveCanonicalXMLSerializerInterface {
    
    protected static final int BEFORE_DOC_ELEMENT_ = 0;
    protected static final int IN_DOC_ELEMENT_ = 1;
    protected static final int AFTER_DOC_ELEMENT_ = 2;
    
    public static final int C14N_ = 0;
    public static final int EXCLUSIVE_C14N_ = 1;
    
    public static final String EXC_C14N_DEFAULT_NS_PREFIX_ = "#default";
    
    protected int canonMode_;
    
    protected boolean omitComments_;
    
    /** A list of all nodes of interest. */
    protected NodeList allOutputNodesList_;
    
    /** A map of all nodes of interest. */
    protected HashMap allOutputNodesMap_;
    
    /** A node iterator of all nodes to process in depth first order. */
    protected NodeIterator allNodesIterator_;
    
    /**
     * A map of namespace and xml axes, indexed by Element.
     * The data for each element is a vector containing the namespace axis and the xml axis.
     */
    protected Map namespaceAndXMLAxes_;
    
    /**
     * The current processing position in the document, used for whitespace formating.
     */
    protected int processingPosition_;
    
    /** The result of the c14n serialization. */
    protected CharArrayWriter serializationResultSink_;
    
    /** The namespace prefixes which are to be included, for an exclusive c14n (the prefixes are keys, the values are mapped to null). */
    protected HashMap inclusiveNamespacePrefixMap_;
    
    /**
     * The entry point for the canonical serialization.
     */
    public InputStream serialize()
    throws CanonicalXMLSerializerException {
        // An empty or null node set yields an empty stream rather than an error.
        if (this.allOutputNodesMap_ == null) {
            return (new ByteArrayInputStream(new byte[0]));
        }
        
        // check for relative namespace attribute uris
        this.checkForRelativeNamespaceURIs();
        
        this.processingPosition_ = BEFORE_DOC_ELEMENT_;
        this.serializationResultSink_ = new CharArrayWriter();
        // Passing null as parent means the top-level call never stops early and consumes the whole
        // iterator.
        this.serialize(null);
        try {
            String result = this.serializationResultSink_.toString();
            // The canonical form is always encoded as UTF-8.
            return (new ByteArrayInputStream(result.getBytes("UTF8")));
        } catch (Exception e) {
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }
    
    public static CanonicalXMLSerializerInterface getCanonicalXMLSerializer(
            NodeList outputNodes,
            boolean omitComments) {
        return (new CanonicalXMLSerializerImpl(outputNodes, C14N_, omitComments, null));
    }
    
    public static ExclusiveCanonicalXMLSerializerInterface getExclusiveCanonicalXMLSerializer(
            NodeList outputNodes,
            String inclusiveNamespacePrefixes,
            boolean omitComments) {
        return (new CanonicalXMLSerializerImpl(outputNodes, EXCLUSIVE_C14N_, omitComments, inclusiveNamespacePrefixes));
    }
    
    protected CanonicalXMLSerializerImpl(
            NodeList outputNodes,
            int canonMode,
            boolean omitComments,
            String inclusiveNamespacePrefixes) {
        
        this.allOutputNodesList_ = outputNodes;
        this.canonMode_ = canonMode;
        this.omitComments_ = omitComments;
        
        // With no nodes every structure stays null; serialize checks the map for this case before
        // touching the others.
        if ((this.allOutputNodesList_ == null) || (this.allOutputNodesList_.getLength() == 0)) {
            this.allOutputNodesMap_ = null;
            this.allNodesIterator_ = null;
            this.namespaceAndXMLAxes_ = null;
            this.inclusiveNamespacePrefixMap_ = null;
            return;
        }
        
        this.allOutputNodesMap_ = new HashMap();
        // The map gives constant-time membership checks for the node set; the list order is not
        // used beyond the first node.
        for (int i=0; i<this.allOutputNodesList_.getLength(); i++) {
            this.allOutputNodesMap_.put(this.allOutputNodesList_.item(i), this.allOutputNodesList_.item(i));
        }
        
        // create the iterator over all nodes
        Node firstNode = this.allOutputNodesList_.item(0);
        // The first node decides the document; all nodes are expected to belong to that same
        // document.
        Document doc = (firstNode.getNodeType() == Node.DOCUMENT_NODE) ? (Document)firstNode : firstNode.getOwnerDocument();
        this.allNodesIterator_ = DOMUtils.getDocumentTraversal(doc).createNodeIterator(
                doc,
                NodeFilter.SHOW_ALL,
                null,
                true);
        
        this.namespaceAndXMLAxes_ = this.computeNamespaceAndXMLAxes(doc);
        
        if (this.canonMode_ == EXCLUSIVE_C14N_) {
            this.inclusiveNamespacePrefixMap_ = new HashMap();
            if (inclusiveNamespacePrefixes != null) {
                // Prefixes are separated by single spaces; an empty or null string yields an empty
                // inclusive prefix set.
                StringTokenizer st = new StringTokenizer(inclusiveNamespacePrefixes, " ");
                while (st.hasMoreTokens()) {
                    this.inclusiveNamespacePrefixMap_.put(
                            st.nextToken(),
                            null);
                }
            }
        }
    }
    
    /**
     * All nodes are processed in depth first order.
     * This method is recursive: it is called for element node children.
     * @param actualParent used to determine if the node really is a child of the element after it has been processed.
     */
    protected void serialize(Node actualParent) {
        try {
            boolean leaveSubtree = false;
            Node n = this.allNodesIterator_.nextNode();
            // Recursion depth follows element nesting: each element handled by serializeElement
            // starts a nested call that consumes its descendants from the shared iterator.
            while ((n != null) && (leaveSubtree == false)) {
                switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element e = (Element)n;
                    // Switching to IN_DOC_ELEMENT_ before the document element and to
                    // AFTER_DOC_ELEMENT_ after it controls the line breaks written around
                    // top-level comments and processing instructions.
                    if (e == e.getOwnerDocument().getDocumentElement()) {
                        this.processingPosition_ = IN_DOC_ELEMENT_;
                    }
                    // if all child elements have been processed, leave the subtree
                    if ((actualParent != null) && (n.getParentNode() != actualParent)) {
                        leaveSubtree = true;
                        if (actualParent != null) {
                            this.allNodesIterator_.previousNode();
                        }
                    } else {
                        this.serializeElement(e);
                        if (e == e.getOwnerDocument().getDocumentElement()) {
                            this.processingPosition_ = AFTER_DOC_ELEMENT_;
                        }
                    }
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    // if all child elements have been processed, leave the subtree
                    if ((actualParent != null) && (n.getParentNode() != actualParent)) {
                        leaveSubtree = true;
                        if (actualParent != null) {
                            this.allNodesIterator_.previousNode();
                        }
                    } else {
                        // Non-element nodes are written only if they are in the node set; elements
                        // are always visited so that selected descendants of unselected elements
                        // are still reached.
                        if (this.allOutputNodesMap_.containsKey(n)) {
                            this.serializeText(n);
                        }
                    }
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE:
                    ProcessingInstruction pi = (ProcessingInstruction)n;
                    // if all child elements have been processed, leave the subtree
                    if ((actualParent != null) && (pi.getParentNode() != actualParent)) {
                        leaveSubtree = true;
                        if (actualParent != null) {
                            this.allNodesIterator_.previousNode();
                        }
                    } else {
                        if (this.allOutputNodesMap_.containsKey(n)) {
                            this.serializeProcessingInstruction(pi);
                        }
                    }
                    break;
                case Node.COMMENT_NODE:
                    Comment comment = (Comment)n;
                    // if all child elements have been processed, leave the subtree
                    if ((actualParent != null) && (comment.getParentNode() != actualParent)) {
                        leaveSubtree = true;
                        if (actualParent != null) {
                            this.allNodesIterator_.previousNode();
                        }
                    } else {
                        if (this.allOutputNodesMap_.containsKey(n)) {
                            this.serializeComment(comment);
                        }
                    }
                    break;
                }
                
                if (leaveSubtree == false) {
                    n = this.allNodesIterator_.nextNode();
                }
            }
            
        } catch (java.io.IOException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }
    
    protected void serializeElement(Element e)
    throws java.io.IOException {
        // An element outside the node set writes neither tags nor its own name, but its selected
        // namespace and attribute nodes and its children are still processed.
        boolean isOutputNode = this.allOutputNodesMap_.containsKey(e);
        if (isOutputNode) {
            this.serializationResultSink_.write("<" + e.getNodeName());
        }
        Set outputNSAttrs = this.getOutputNSAttrs(e);
        Set outputAttrs = this.getOutputAttrs(e);
        Iterator it = outputNSAttrs.iterator();
        while (it.hasNext()) {
            Attr nsAttr = (Attr)it.next();
            // ignore a declaration of the "xml" prefix with the xml namespace, because it is implied
            if (nsAttr.getNodeName().equals("xmlns:xml") && nsAttr.getNodeValue().equals("http://www.w3.org/XML/1998/namespace")) {
                continue;
            }
            this.serializeAttribute(nsAttr);
        }
        it = outputAttrs.iterator();
        while (it.hasNext()) {
            this.serializeAttribute((Attr)it.next());
        }
        if (isOutputNode) {
            this.serializationResultSink_.write(">");
        }
        // Children are serialized between the start and end tags by the recursive call, which
        // stops at the first node outside this element.
        this.serialize(e);
        if (isOutputNode) {
            this.serializationResultSink_.write("</" + e.getNodeName() + ">");
        }
    }
    
    protected void serializeAttribute(Attr a)
    throws java.io.IOException {
        // Attribute values escape ampersand, less-than, double quote, tab, line feed and carriage
        // return. After each insertion the index skips the new entity, e.g. '&' becomes "&amp;" (5
        // chars), so i advances by 4 plus the loop's 1.
        StringBuffer attributeBuffer = new StringBuffer(a.getNodeValue());
        char currentChar;
        for (int i=0; i<attributeBuffer.length(); i++) {
            currentChar = attributeBuffer.charAt(i);
            if (currentChar == '&') {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&amp;");
                i = i + 4;
            } else if (currentChar == '<') {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&lt;");
                i = i + 3;
            } else if (currentChar == '\"') {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&quot;");
                i = i + 5;
            } else if (currentChar == 0x9) {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&#x9;");
                i = i + 4;
            } else if (currentChar == 0xA) {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&#xA;");
                i = i + 4;
            } else if (currentChar == 0xD) {
                attributeBuffer.deleteCharAt(i);
                attributeBuffer.insert(i, "&#xD;");
                i = i + 4;
            }
        }
        this.serializationResultSink_.write(" " + a.getNodeName() + "=\"" + attributeBuffer.toString() + "\"");
    }
    
    protected void serializeText(Node textNode)
    throws java.io.IOException {
        // Text escapes ampersand, less-than, greater-than and carriage return; the index skip
        // works as in serializeAttribute.
        StringBuffer textBuffer = new StringBuffer(textNode.getNodeValue());
        char currentChar;
        for (int i=0; i<textBuffer.length(); i++) {
            currentChar = textBuffer.charAt(i);
            if (currentChar == '&') {
                textBuffer.deleteCharAt(i);
                textBuffer.insert(i, "&amp;");
                i = i + 4;
            } else if (currentChar == '<') {
                textBuffer.deleteCharAt(i);
                textBuffer.insert(i, "&lt;");
                i = i + 3;
            } else if (currentChar == '>') {
                textBuffer.deleteCharAt(i);
                textBuffer.insert(i, "&gt;");
                i = i + 3;
            } else if (currentChar == 0xD) {
                textBuffer.deleteCharAt(i);
                textBuffer.insert(i, "&#xD;");
                i = i + 4;
            }
        }
        this.serializationResultSink_.write(textBuffer.toString());
    }
    
    protected void serializeProcessingInstruction(ProcessingInstruction pi)
    throws java.io.IOException {
        StringBuffer piBuffer = new StringBuffer(pi.getData());
        char currentChar;
        for (int i=0; i<piBuffer.length(); i++) {
            currentChar = piBuffer.charAt(i);
            if (currentChar == 0xD) {
                piBuffer.deleteCharAt(i);
                piBuffer.insert(i, "&#xD;");
                i = i + 4;
            }
        }
        // Top-level processing instructions and comments get a line break after them before the
        // document element and before them after it; inside the document element none are added.
        if (this.processingPosition_ == AFTER_DOC_ELEMENT_) {
            this.serializationResultSink_.write("\n");
        }
        this.serializationResultSink_.write("<?" + pi.getTarget());
        // The space after the target is written only when the data is non-empty, e.g. "<?t?>"
        // rather than "<?t ?>".
        if (piBuffer.length() != 0) {
            this.serializationResultSink_.write(" " + piBuffer);
        }
        this.serializationResultSink_.write("?>");
        if (this.processingPosition_ == BEFORE_DOC_ELEMENT_) {
            this.serializationResultSink_.write("\n");
        }
    }
     
    protected void serializeComment(Comment comment)
    throws java.io.IOException {
        // When comments are omitted even the surrounding line breaks are skipped.
        if (this.omitComments_ == false) {
            if (this.processingPosition_ == AFTER_DOC_ELEMENT_) {
                this.serializationResultSink_.write("\n");
            }
            this.serializationResultSink_.write("<!--" + comment.getNodeValue() + "-->");
            if (this.processingPosition_ == BEFORE_DOC_ELEMENT_) {
                this.serializationResultSink_.write("\n");
            }
        }
    }
    
    protected SortedSet getOutputAttrs(Element e) {
        ArrayList attrs = new ArrayList();
        // For an inclusive c14n element whose parent is not in the node set, xml:* attributes from
        // the parent's xml axis are inherited into the output, unless the element has its own
        // xml:* attribute of the same name.
        if ((this.canonMode_ == C14N_) && this.isOrphan(e) && (this.allOutputNodesMap_.containsKey(e))) {
            HashMap inheritedAttrsMap = new HashMap();
            if (this.isDocumentElement(e) == false) {
                Element parent = (Element)e.getParentNode();
                // The clone keeps the shared xml axis of the parent unchanged when entries are
                // removed or added for this element.
                inheritedAttrsMap = (HashMap)((HashMap)((Vector)this.namespaceAndXMLAxes_.get(parent)).get(1)).clone();
            }
            NamedNodeMap attributeMap = e.getAttributes();
            Attr a;
            // remove those inherited attributes for which another definition is available on the element.
            for (int i=0; i<attributeMap.getLength(); i++) {
                a = (Attr)attributeMap.item(i);
                // an xml:* attribute on the element overrides the inherited one
                if (this.isXMLAttribute(a)) {
                    inheritedAttrsMap.remove(a.getNodeName());
                }
            }
            // add all attributes which are output nodes
            for (int i=0; i<attributeMap.getLength(); i++) {
                a = (Attr)attributeMap.item(i);
                if ((this.isNSAttribute(a) == false) && (this.allOutputNodesMap_.containsKey(a))) {
                    // Attributes from the node set are keyed by qualified name, so an own xml:*
                    // attribute replaces the inherited one of the same name.
                    inheritedAttrsMap.put(a.getNodeName(), a);
                }
            }
            attrs.addAll(inheritedAttrsMap.values());
        } else {
            NamedNodeMap attributeMap = e.getAttributes();
            Attr a;
            for (int i=0; i<attributeMap.getLength(); i++) {
                a = (Attr)attributeMap.item(i);
                if (this.allOutputNodesMap_.containsKey(a) && (this.isNSAttribute(a) == false)) {
                    attrs.add(a);
                }
            }
        }
        // Output order is by namespace URI of the prefix (unprefixed first), then by local name,
        // as Canonical XML requires.
        TreeSet sortedAttrs = new TreeSet(new AttributeComparator());
        sortedAttrs.addAll(attrs);
        return sortedAttrs;
    }
    
    protected SortedSet getOutputNSAttrs(Element e) {
        HashMap namespaceNodesMap = new HashMap();
        // get those namespace declaration which are output nodes
        Iterator it = ((HashMap)((Vector)this.namespaceAndXMLAxes_.get(e)).get(0)).values().iterator();
        while (it.hasNext()) {
            Attr nsAttr = (Attr)it.next();
            if (this.allOutputNodesMap_.containsKey(nsAttr)) {
                namespaceNodesMap.put(nsAttr.getNodeName(), nsAttr);
            }
        }
        // if there is no default namespace declaration, check whether we have to invent an empty one
        Attr ns = (Attr)namespaceNodesMap.get("xmlns");
        // An element that has no default declaration in its own axis may still need an explicit
        // xmlns="" when its output parent emits a non-empty default namespace; otherwise the child
        // would wrongly inherit that namespace in the output.
        if (ns == null) {
            boolean declDefaultNS = true;
            Element parentOutputNode = this.getOutputParent(e);
            if (parentOutputNode != null) {
                // only needed if the output parent has a non-empty default ns declaration which is output
                ns = (Attr)((HashMap)((Vector)this.namespaceAndXMLAxes_.get(parentOutputNode)).get(0)).get("xmlns");
                if ((ns == null) || ("".equals(ns.getValue())) || (this.allOutputNodesMap_.containsKey(ns) == false)) {
                    declDefaultNS = false;
                }
            } else {
                // without an output parent there is nothing to undeclare
                declDefaultNS = false;
            }
            if (this.allOutputNodesMap_.containsKey(e) && declDefaultNS) {
                // This attribute is created on the owner document but never attached to the
                // element, so it exists only in the output.
                Attr defaultNSAttr = e.getOwnerDocument().createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
                defaultNSAttr.setNodeValue("");
                namespaceNodesMap.put(defaultNSAttr.getNodeName(), defaultNSAttr);
            }
        }
        // ignore a declaration of the "xml" prefix with the xml namespace, because it is implied
        Attr nsAttr = (Attr)namespaceNodesMap.get("xmlns:xml");
        // The implied xml prefix binding is never written, compared case-insensitively here.
        if ((nsAttr != null) && (nsAttr.getNodeValue().equalsIgnoreCase("http://www.w3.org/XML/1998/namespace"))) {
            namespaceNodesMap.remove("xmlns:xml");
        }

        // now filter out the namespace declarations which are to be removed
        // (e.g. if they had already been serialized at an output ancestor)
        it = namespaceNodesMap.values().iterator();
        Vector nsToRemove = new Vector();
        while (it.hasNext()) {
            nsAttr = (Attr)it.next();
            // exclusive c14n for prefixes which are not in the inclusive namespace prefix list
            if ((this.canonMode_ != C14N_) && (this.inclusiveNamespacePrefixMap_.containsKey(nsAttr.getLocalName()) == false) &&
            (("xmlns".equals(nsAttr.getLocalName()) == false) || (this.inclusiveNamespacePrefixMap_.containsKey(EXC_C14N_DEFAULT_NS_PREFIX_) == false))) {
                Vector outputAncestors = this.getOutputAncestors(e);
                if (nsAttr.getNodeName().equals("xmlns") && nsAttr.getNodeValue().equals("")) {
                    // return any such attributes iff there is a non-empty declaration to undeclare
                    boolean throwout = true;
                    if (outputAncestors.size() != 0) {
                        Object a = ((HashMap)((Vector)this.namespaceAndXMLAxes_.get(outputAncestors.get(0))).get(0)).get(nsAttr.getNodeName());
                        if ((a != null) && !"".equals(((Attr)a).getNodeValue())) {
                            throwout = false;
                        }
                    }
                    if (throwout) {
                        nsToRemove.add(nsAttr);
                    }
                }
                if (this.allOutputNodesMap_.containsKey(e) && this.isVisiblyUtilized(nsAttr.getLocalName(), e)) {
                    // is this xmlns declaration already declared in the output chain?
                    Object declAttr;
                    boolean alreadyDeclaredInOutput = false;                    
                    HashMap outputDeclarations = new HashMap();
                    // Walks output ancestors from the outermost down, so a declaration recorded on
                    // a nearer ancestor overwrites one recorded further up; the result is the set
                    // of declarations in scope in the output so far.
                    for (int i=outputAncestors.size()-1; i>=0; i--) {
                        Vector namespaceAxisPlusVisUtilizedNodes = (Vector)this.namespaceAndXMLAxes_.get(outputAncestors.get(i));
                        // Only elements that actually emitted declarations carry a third entry in
                        // their axes vector; the first two entries are always the namespace axis
                        // and the xml axis.
                        if (namespaceAxisPlusVisUtilizedNodes.size() > 2) {
                            outputDeclarations.putAll((HashMap)namespaceAxisPlusVisUtilizedNodes.get(2));
                        }
                    }
                    declAttr = outputDeclarations.get(nsAttr.getNodeName());
                    if ((declAttr != null) && (((Attr)declAttr).getNodeValue().equals(nsAttr.getNodeValue()))) {
                        alreadyDeclaredInOutput = true;
                    }
                    boolean declaredAndUnmatched = false;
                    if (alreadyDeclaredInOutput) {
                        declaredAndUnmatched = true;
                        // Ancestors are ordered nearest first, so the first output ancestor that
                        // visibly utilizes the prefix decides whether the inherited declaration
                        // really reached the output with the same value.
                        for (int i=0; i<outputAncestors.size(); i++) {
                            Element ancestor = (Element)outputAncestors.get(i);
                            if (this.isVisiblyUtilized(nsAttr.getLocalName(), ancestor) == false) {
                                // not visibly utilized, can't be a candidate
                            } else { 
                                // the nearest output ancestor which visibly utilizes the prefix decides
                                HashMap declMap = (HashMap)((Vector)this.namespaceAndXMLAxes_.get(ancestor)).get(0);
                                declAttr = declMap.get(nsAttr.getNodeName());
                                if ((declAttr != null) && this.allOutputNodesMap_.containsKey(declAttr) && ((Attr)declAttr).getValue().equals(nsAttr.getValue())) { // above node already output this decl
                                    declaredAndUnmatched = false;
                                }
                                // Only the nearest utilizing ancestor is checked; further ones are
                                // not consulted even if they would match.
                                break;
                            }
                        }
                    }
                    // A declaration is suppressed only when an equal binding is in output scope
                    // and the nearest utilizing output ancestor emitted it itself; in every other
                    // case it is written and recorded here so descendants can see it.
                    if (alreadyDeclaredInOutput && (declaredAndUnmatched == false)) {
                        nsToRemove.add(nsAttr);
                    } else {
                        // remember the declaration as output on this element (third entry of the axes vector)
                        Vector axes = (Vector)this.namespaceAndXMLAxes_.get(e);
                        HashMap attrMap;
                        // The third entry is created lazily and sized after the namespace axis,
                        // which is an upper bound on how many declarations this element can emit.
                        if (axes.size() > 2) {
                            attrMap = (HashMap)axes.get(2);
                        } else {
                            attrMap = new HashMap(((HashMap)axes.get(0)).size());
                            axes.add(attrMap);                            
                        }
                        attrMap.put(nsAttr.getNodeName(), nsAttr);                           
                    }
                } else {
                    // Declarations on non-output elements, or for prefixes this element does not
                    // visibly utilize, are never written in exclusive mode.
                    nsToRemove.add(nsAttr);
                }
            } else { // C14n mode
                Attr alreadyDeclNS = null;
                Element parentOutputNode = this.getOutputParent(e);
                if (parentOutputNode != null) {
                    alreadyDeclNS = (Attr)((HashMap)((Vector)this.namespaceAndXMLAxes_.get(parentOutputNode)).get(0)).get(nsAttr.getNodeName());
                    // if the serialized ancestor has already declared the current ns and the declaration is identical to
                    // the current ns declaration, then the current declaration can be removed.
                    if ((alreadyDeclNS != null) && this.allOutputNodesMap_.containsKey(alreadyDeclNS) && alreadyDeclNS.getNodeValue().equals(nsAttr.getNodeValue())) {
                        nsToRemove.add(nsAttr);
                    }
                }
                // if the output parent has not output a non-empty default ns declaration and the current element wants to undefine the default ns, then remove the declaration
                if (nsAttr.getNodeName().equals("xmlns") && nsAttr.getNodeValue().equals("") && ((alreadyDeclNS == null) || !this.allOutputNodesMap_.containsKey(alreadyDeclNS) || ("".equals(alreadyDeclNS.getNodeValue())))) {
                    nsToRemove.add(nsAttr);
                }
            }
        }        
        // Removal happens after the loop because the map's value iterator cannot be modified while
        // iterating.
        for (int i=0; i<nsToRemove.size(); i++) {
            namespaceNodesMap.remove(((Attr)nsToRemove.get(i)).getNodeName());
        }
        TreeSet sortedNSAttrs = new TreeSet(new NSAttributeComparator());
        sortedNSAttrs.addAll(namespaceNodesMap.values());
        return sortedNSAttrs;
    }
    
    /**
     * Computes the namespace axis and the xml axis for all elements in the document at once.
     * The namespace and the xml axis for an element are needed when this element is serialized.
     * The results are stored in a map indexed by the elements.
     * @return a map with the corresponding namespace and the xml axis (a vector with two elements,
     * the namespace axis first) for all elements.
     */
    protected Map computeNamespaceAndXMLAxes(Document doc) {
        HashMap map = new HashMap();
        NodeIterator it = DOMUtils.getDocumentTraversal(doc).createNodeIterator(
                doc,
                NodeFilter.SHOW_ALL,
                null,
                true);
        Node n = it.nextNode();
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                HashMap namespaceAxis = null;
                HashMap xmlAxis = null;
                NamedNodeMap attrs = e.getAttributes();
                // is the document element?
                if (e == e.getOwnerDocument().getDocumentElement()) {
                    namespaceAxis = new HashMap(attrs.getLength());
                    xmlAxis = new HashMap(attrs.getLength());
                } else {
                    // Parents are visited before children in document order, so the parent's entry
                    // always exists here; copying it and then adding own declarations makes nearer
                    // declarations override inherited ones.
                    Vector parentAxes = (Vector)map.get(e.getParentNode());
                    namespaceAxis = new HashMap((HashMap)parentAxes.get(0));
                    xmlAxis = new HashMap((HashMap)parentAxes.get(1));
                }
                for (int i=0; i<attrs.getLength(); i++) {
                    Attr attr = (Attr)attrs.item(i);
                    String attrName = attr.getName();
                    if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
                        namespaceAxis.put(attrName, attr);
                    }
                    if (attrName.startsWith("xml:")) {
                        xmlAxis.put(attrName, attr);
                    }
                }
                // Index 0 holds the namespace axis and index 1 the xml axis; getOutputNSAttrs may
                // later append a third entry with declarations actually written.
                Vector v = new Vector(2);
                v.add(0, namespaceAxis);
                v.add(1, xmlAxis);
                map.put(e, v);
            }
            n = it.nextNode();
        }
        return map;
    }
    
    protected boolean isNSAttribute(Attr a) {
        String name = a.getName();
        return name.equals("xmlns") || name.startsWith("xmlns:");
    }
    
    protected boolean isXMLAttribute(Attr a) {
        return a.getName().startsWith("xml:");
    }
    
    protected boolean isOrphan(Element e) {
        if (this.isDocumentElement(e)) {
            return false;
        } else {
            // An element counts as orphan when its direct parent is not in the node set; the
            // document element never does.
            return (this.allOutputNodesMap_.containsKey(e.getParentNode()) == false);
        }
    }
    
    protected Element getOutputParent(Element e) {
        if (this.isDocumentElement(e)) {
            return null;
        } else {
            Node candidate = e.getParentNode();
            // walk up until an output node or the document is reached
            while (true) {
                // Returns null when no ancestor up to the document is in the node set.
                if (candidate == e.getOwnerDocument()) {
                 return null;
                }
                if (this.allOutputNodesMap_.containsKey(candidate) == true) {
                    break;
                }
                candidate = candidate.getParentNode();
            }
            return (Element)candidate;
        }
    }
    
    protected Vector getOutputAncestors(Element e) {
        Vector ancestors = new Vector();
        e = this.getOutputParent(e);
        while (e != null) {
            ancestors.add(e);
            e = this.getOutputParent(e);
        }
        return ancestors;
    }

    protected boolean isVisiblyUtilized(String prefix, Element e) {
        // An unprefixed element visibly utilizes the default namespace, named "xmlns" here.
        if (prefix.equals("xmlns") && (e.getPrefix() == null)) {
            return true;
        }
        if (prefix.equals(e.getPrefix())) {
            return true;
        }
        NamedNodeMap nodes = e.getAttributes();
        for (int i=0; i<nodes.getLength(); i++) {
            // Namespace declarations themselves do not count as utilization of a prefix.
            if ((this.isNSAttribute((Attr)nodes.item(i)) == false) && prefix.equals(nodes.item(i).getPrefix())) {
                return true;
            }
        }
        return false;
    }
    
    protected boolean isDocumentElement(Element e) {
        return (e == e.getOwnerDocument().getDocumentElement());
    }
    
    protected void checkForRelativeNamespaceURIs()
    throws CanonicalXMLSerializerException {
        Attr a = null;
        try {
            for (int i=0; i<this.allOutputNodesList_.getLength(); i++) {
                if (this.allOutputNodesList_.item(i).getNodeType() == Node.ATTRIBUTE_NODE) {
                    a = (Attr)this.allOutputNodesList_.item(i);
                    if (this.isNSAttribute(a)) {
                        URI uri = new URI(a.getValue());
                        // Empty and absolute namespace URIs are accepted; any relative one aborts
                        // serialization.
                        if (uri.isEmpty() || uri.isAbsolute()) {
                            continue;
                        }
                        Object[] exceptionArgs = {a.getName(), a.getValue()};
                        throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.01", exceptionArgs);
                    }
                }
            }
        } catch (URIException e) {
            Object[] exceptionArgs = {a.getName(), a.getValue()};
            throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.02", exceptionArgs, e);
        }
    }
    
    protected class AttributeComparator
    implements
    java.util.Comparator {    
        /**
         * Compares two attributes by the namespace URI of their prefix (attributes without
         * a prefix come first), then by their local name.
         *
         * As the URI resolution of the prefix is necessary for this,
         * this will fail if a prefix is not declared.
         */
        public int compare(Object o1, Object o2) {
            Attr a1 = (Attr)o1;
            Attr a2 = (Attr)o2;
            String uriA1 = this.getPrimaryKey(a1);
            String uriA2 = this.getPrimaryKey(a2);
            int result;
            if (uriA1 == null && uriA2 == null) {
                result = 0;
            } else if (uriA1 == null && uriA2 != null) {
                result = -1;
            } else if (uriA1 != null && uriA2 == null) {
                result = 1;
            } else {
                result = uriA1.compareTo(uriA2);
            }
            if (result != 0) {
                return result;
            }
            // Ties on namespace URI are broken by local name.
            return (a1.getLocalName().compareTo(a2.getLocalName()));
        }
        
        protected String resolvePrefix(Attr a) {
            String prefix = a.getPrefix();
            if ("xml".equals(prefix)) {
                return "http://www.w3.org/XML/1998/namespace";
            }
            Node pointer = a.getOwnerElement();
            while ((pointer != null) && (pointer.getNodeType() == Node.ELEMENT_NODE)) {
                // Looks for the declaration on the owner element and then on its ancestors in the
                // DOM, regardless of node set membership.
                Node c = ((Element)pointer).getAttributeNode("xmlns:" + prefix);
                if (c != null) {
                    return c.getNodeValue();
                }
                pointer = pointer.getParentNode();
            }
            return null;
        }        
        
        /**
         * Returns the resolved namespace URI (if the attribute has a prefix) or null 
         * (if attribute is not in a namespace)
         * @param a The attribute to check for the primary key.
         * @return The primary key or null if there is no primary key.
         */
        protected String getPrimaryKey(Attr a) {
            String prefix = a.getPrefix();
            
            if (prefix == null) {                
                return null;
            } else {
                String namespaceURI = this.resolvePrefix(a);
                if (namespaceURI == null) {
                    Object[] exceptionArgs = { prefix };
                    // An undeclared prefix fails the comparison, and with it the sort, with a
                    // runtime exception.
                    throw new IXSILRuntimeException("IXSILRuntime.03", exceptionArgs);
                }
                return namespaceURI;
            }
        }
    } // inner class AttributeComparator
    
    protected class NSAttributeComparator
    implements
    java.util.Comparator {
        public int compare(Object o1, Object o2) {
            Attr a1 = (Attr)o1;
            Attr a2 = (Attr)o2;
            
            String prefix1 = a1.getPrefix();
            String prefix2 = a2.getPrefix();
            // The default declaration has no prefix and sorts first; prefixed declarations sort by
            // local name, which is the declared prefix.
            if ((prefix1 == null) && (prefix2 == null)) {
                return 0;
            } else if ((prefix1 == null) && (prefix2 != null)) {
                return -1;
            } else if ((prefix1 != null) && (prefix2 == null)) {
                return 1;
            } else {
                return (a1.getLocalName().compareTo(a2.getLocalName()));
            }   
        }
    } // inner class NSAttributeComparator
    
     
}
