/*
 * Resolves a same-document URI reference to DOM nodes by turning its fragment into XPath and
 * evaluating it against the document. Shorthand names and element() parts are first rewritten into
 * xpointer() parts, xmlns() parts supply namespace prefixes, and xpointer() parts are evaluated in
 * order until one selects something. The selected nodes are post-processed: document nodes are
 * replaced by their children, in flat mode elements are expanded to their whole subtree, and
 * comments are dropped for shorthand pointers. A call to resolve stores the document and
 * here-nodes in instance fields that evaluateXPointer then reads.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements the fragment identifier resolving according to the XPointer definition.<br>
 * 
 * Supported are the "xpointer(", "xmlns(" and "element(" schemes as well as shorthand pointers,
 * which are converted to an XPath "id" function call. Element parts are converted to XPath expressions.
 * References without a fragment are passed on to {@link InternalReferenceResolverImpl}.
 */
public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

    protected static final String XMLNS_OPENER_ = "xmlns(";
    protected static final String XPOINTER_OPENER_ = "xpointer(";
    protected static final String ELEMENT_OPENER_ = "element(";

    /**
     * Handles references that carry no fragment.
     */
    protected InternalReferenceResolverImpl subsidiary_ = new InternalReferenceResolverImpl();

    /**
     * Set by each resolve call and read by evaluateXPointer, so resolve must run before any
     * evaluation on this instance.
     */
    protected Document xmlDocumentOM_;
    protected NodeList hereResult_;

    /**
     * Flat mode: selected elements are expanded to every node of their subtree before returning.
     */
    public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult) throws InternalReferenceResolverException {
        // mode 1: normal resolving
        return resolve(uri, xmlDocumentOM, hereResult, InternalReferenceResolverImpl.FLAT_RESULT_);
    }

    /**
     * Forest mode: selected elements are returned without expanding their subtrees.
     */
    public NodeList resolveForest(URI uri, Document xmlDocumentOM, NodeList hereResult) throws InternalReferenceResolverException {
        // mode 2: forest resolving
        return resolve(uri, xmlDocumentOM, hereResult, InternalReferenceResolverImpl.FOREST_RESULT_);
    }

    /**
     * Shared worker for both public modes; mode is one of the FLAT_RESULT_ and FOREST_RESULT_
     * constants, and any other value behaves like forest mode.
     */
    protected NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult, int mode) throws InternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");
        xmlDocumentOM_ = xmlDocumentOM;
        hereResult_ = hereResult;

        String referenceUnescaped;
        if (uri.isReference()) {
            referenceUnescaped = uri.getReferenceUnescaped();
            String xpointer;
            boolean isSchemeBased = false;
            // Only a fragment that begins with a known scheme is treated as scheme based; any
            // other text, such as "chapter1", is a bare name.
            if (referenceUnescaped.startsWith(XPOINTER_OPENER_) || referenceUnescaped.startsWith(XMLNS_OPENER_)
                || referenceUnescaped.startsWith(ELEMENT_OPENER_)) {
                xpointer = referenceUnescaped;
                isSchemeBased = true;
            } else { // shortname-form
                // For example "chapter1" becomes xpointer(id("chapter1")).
                xpointer = convertShorthandXPointer(referenceUnescaped);
            }

            // element() parts must become xpointer() parts first, because evaluateXPointer only
            // evaluates the bodies of xpointer() parts.
            NodeList xpResult = evaluateXPointer(convertElementParts(xpointer));

            ArrayList expandedNodes = new ArrayList();

            {
                for (int i = 0, len = xpResult.getLength(); i < len; i++) {
                    Node n = xpResult.item(i);
                    // Text and other node kinds directly under the document node are not included.
                    if (n.getNodeType() == Node.DOCUMENT_NODE) {// a document node is replaced by its comment, PI and element children
                        NodeList cl = n.getChildNodes();
                        for (int j = 0, len2 = cl.getLength(); j < len2; j++) {
                            if (cl.item(j).getNodeType() == Node.COMMENT_NODE || cl.item(j).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                                || cl.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                expandedNodes.add(cl.item(j));
                            }
                        }
                    } else {
                        expandedNodes.add(n);
                    }
                }
            }
            // Nodes other than elements, such as attributes or text nodes, are kept as they are;
            // only elements gain their descendants, attributes and namespace nodes.
            if (mode == InternalReferenceResolverImpl.FLAT_RESULT_) {
                ArrayList subtreeNodes = new ArrayList();
                for (int i = 0, len = expandedNodes.size(); i < len; i++) {
                    Node n = (Node)expandedNodes.get(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {

                        XPathUtilsImpl xpath = null;

                        NodeList result = null;
                        try {
                            xpath = new XPathUtilsImpl();
                            // select the element with all descendants, attributes and namespace nodes
                            xpath.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
                            result = xpath.selectNodeSet(n);
                        } catch (Exception e) {
                            // Any XPath failure here is reported as an unchecked runtime exception
                            // instead of an InternalReferenceResolverException.
                            throw new IXSILRuntimeException("IXSILRuntime.01", e);
                        }

                        for (int j = 0; j < result.getLength(); j++) {
                            subtreeNodes.add(result.item(j));
                        }
                    } else {
                        subtreeNodes.add(n);
                    }
                }
                expandedNodes = subtreeNodes;
            }

            // filter out comments for shorthand pointers
            {
                // Scheme-based pointers keep comments; for bare names every comment node is
                // removed, including those gathered from a subtree in flat mode.
                if (!isSchemeBased) {
                    ArrayList nonCommentNodes = new ArrayList(expandedNodes.size());
                    for (int i = 0, len = expandedNodes.size(); i < len; i++) {
                        Node n = (Node)expandedNodes.get(i);
                        if (n.getNodeType() != Node.COMMENT_NODE) {
                            nonCommentNodes.add(n);
                        }
                    }
                    expandedNodes = nonCommentNodes;
                }
            }
            return DOMUtils.listToNodeList(new ArrayList(expandedNodes));
        } else { // has no fragment: delegate to the subsidiary resolver
            // Without a fragment, the same mode is passed on to the subsidiary resolver.
            if (mode == InternalReferenceResolverImpl.FLAT_RESULT_) {
                return subsidiary_.resolve(uri, xmlDocumentOM_, hereResult_);
            } else {
                return subsidiary_.resolveForest(uri, xmlDocumentOM_, hereResult_);
            }
        }
    }

    /**
     * Implements XPointer fallback: each xpointer() body is evaluated against the whole document
     * in order, and the first one that selects at least one node wins.
     */
    protected NodeList evaluateXPointer(String xpointer) throws InternalReferenceResolverException {
        Hashtable prefixes = parseXmlNSDeclarations(xpointer);

        // If the string has no xpointer() part at all, this empty list is what gets returned.
        NodeList result = DOMUtils.listToNodeList(new ArrayList(1));
        XPathUtilsImpl xpath = null;
        Enumeration xps = parseXPointers(xpointer).elements();
        String prefixString = makePrefixString(prefixes);
        // Only the first here-node serves as the XPath context node; the full list is still handed
        // to the XPath setup.
        Node contextNode = (hereResult_ != null) ? hereResult_.item(0) : null;
        while (xps.hasMoreElements()) {
            String xp = (String)xps.nextElement();

            try {
                xpath = new XPathUtilsImpl();
                xpath.setupContext(xp, contextNode, prefixString, hereResult_);
                result = xpath.selectNodeSet(xmlDocumentOM_);
            } catch (Exception e) {
                Object[] params = {
                    xp
                };
                // The failing expression is passed as the message parameter; a failure in one part
                // stops the search, so later parts are not tried.
                throw new InternalReferenceResolverException("InternalReferenceResolver.03", params, e);
            }
            // When every part selects nothing, the empty result of the last part is returned.
            if (result != null && result.getLength() > 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Builds a space-separated list of prefix and namespace pairs; for example the key "xmlns:a"
     * mapped to urn:x yields "a urn:x ". Pair order follows the Hashtable iteration order.
     */
    protected String makePrefixString(Hashtable prefixes) {
        Iterator keys = prefixes.keySet().iterator();
        StringWriter prefixString = new StringWriter();
        while (keys.hasNext()) {
            String prefix = (String)keys.next();
            if (prefix.equals("xmlns")) {
                continue;
            }
            // Strips the "xmlns:" that parseXmlNSDeclarations put in front of each key, leaving
            // only the prefix.
            prefixString.write(prefix.substring("xmlns:".length()));
            prefixString.write(" " + prefixes.get(prefix) + " ");
        }
        return prefixString.toString();
    }

    // xmlns(xmlns=bla)xmlns(xbrl="http://www.xbrl.org/repository/instance")
    protected static Hashtable parseXmlNSDeclarations(String xpointer) throws InternalReferenceResolverException {
        Hashtable ht = new Hashtable(4);
        int search = 0;
        int idx = 0;

        // Every xmlns( occurrence in the string is parsed, wherever it appears; the body is split
        // at its first '=', so xmlns(a=urn:x) maps "xmlns:a" to "urn:x". Any quotes in the value
        // are kept, and a repeated prefix keeps the last value.
        while ( (idx = xpointer.indexOf(XMLNS_OPENER_, search)) >= 0) {
            search = idx + XMLNS_OPENER_.length();
            int end = findClosingBrace(xpointer, search);
            String body = xpointer.substring(search, end);
            search = end + 1;

            int eqIndex = body.indexOf('=');

            // A body such as xmlns(abc) with no '=' cannot name a prefix and is rejected.
            if (-1 == eqIndex) {
                throw new InternalReferenceResolverException("InternalReferenceResolver.05", new Object[] {
                    body
                });
            }

            String prefix = body.substring(0, eqIndex);
            String ns = body.substring(eqIndex + 1, body.length());

            ht.put("xmlns:" + prefix, ns);

        }
        return ht;
    }

    // xmlns(xmlns=bla)xpointer(//bla:bla)
    protected static Vector parseXPointers(String xpointer) throws InternalReferenceResolverException {
        Vector xpointers = new Vector();
        int search = 0;
        // Collects the body of each xpointer( part in order, e.g. "xmlns(a=u)xpointer(//a:x)"
        // yields the single entry "//a:x"; findClosingBrace throws if a part is unbalanced.
        while (true) {
            int idx = xpointer.indexOf(XPOINTER_OPENER_, search);

            if (idx < 0) {
                break;
            }
            search = idx + XPOINTER_OPENER_.length();

            int end = findClosingBrace(xpointer, search);

            xpointers.add(xpointer.substring(search, end));
            search = end + 1;
        }
        return xpointers;
    }

    /**
     * The name is escaped before quoting so that any parentheses in it do not unbalance the brace
     * matching done later by findClosingBrace.
     */
    protected static String convertShorthandXPointer(String shorthand) {
        return XPOINTER_OPENER_ + "id(" + toXPathLiteral(escapeSchemeData(shorthand)) + ")" + ")";
    }

    // escapes '^', '(' and ')' with the XPointer escape character '^'
    private static String escapeSchemeData(String s) {
        // Each '^', '(' or ')' is prefixed with '^', e.g. "a(b" becomes "a^(b".
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^' || c == '(' || c == ')') {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // builds an XPath string literal denoting the given value
    private static String toXPathLiteral(String value) {
        // A value without double quotes is wrapped in double quotes; otherwise, if it has no
        // single quotes, it is wrapped in single quotes.
        if (value.indexOf('"') == -1) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') == -1) {
            return "'" + value + "'";
        }
        // With both quote kinds present, the value is split at each double quote, e.g. a"b'c
        // becomes concat("a",'"',"b'c").
        StringBuffer sb = new StringBuffer("concat(");
        int start = 0;
        int q;
        while ( (q = value.indexOf('"', start)) != -1) {
            if (q > start) {
                sb.append('"').append(value.substring(start, q)).append("\",");
            }
            sb.append("'\"',");
            start = q + 1;
        }
        sb.append('"').append(value.substring(start)).append("\")");
        return sb.toString();
    }

    protected static String convertElementPart(String element) {
        String schemeData = element.substring(ELEMENT_OPENER_.length(), element.length() - 1);
        StringBuffer result = new StringBuffer(element.length());
        result.append(XPOINTER_OPENER_);
        int slashIdx = schemeData.indexOf('/');
        // A slash at position 0 means the child sequence starts at the document root, so no id()
        // call is written.
        if (slashIdx != 0) {
            String idPart = null;
            if (slashIdx != -1) {
                idPart = schemeData.substring(0, slashIdx);
            } else {
                idPart = schemeData;
            }
            result.append("id(\"" + idPart + "\")");
        }
        if (slashIdx != -1) {
            String childSequence = schemeData.substring(slashIdx);
            StringTokenizer tokenizer = new StringTokenizer(childSequence, "/");
            while (tokenizer.hasMoreTokens()) {
                String tk = tokenizer.nextToken();
                result.append('/');
                result.append("*[");
                result.append(tk);
                result.append(']');
            }
        }
        result.append(')');
        return result.toString();
    }

    /**
     * Replaces each element() part in place with its converted xpointer() part and copies all
     * other text unchanged, so xmlns() and xpointer() parts keep their positions.
     */
    protected static String convertElementParts(String xpointer) throws InternalReferenceResolverException {
        StringBuffer result = new StringBuffer(xpointer.length());

        int idx = 0;
        int idxEnd = 0;
        idx = xpointer.indexOf(ELEMENT_OPENER_);

        if (idx == -1) {
            return xpointer;
        } //just a shortcut
        while (idx != -1) {
            String begin = xpointer.substring(idxEnd, idx);
            // idxEnd points just past the part's closing ')', and the next search starts there.
            idxEnd = findClosingBrace(xpointer, idx + ELEMENT_OPENER_.length()) + 1;
            String elementPart = xpointer.substring(idx, idxEnd);
            String xp = convertElementPart(elementPart);
            result.append(begin);
            result.append(xp);
            idx = xpointer.indexOf(ELEMENT_OPENER_, idxEnd);
        }
        result.append(xpointer.substring(idxEnd, xpointer.length()));
        return result.toString();
    }

    /**
     * begin is the index just after an opening '(', and the nesting level starts at 1; the result
     * is the index in s of the matching ')', e.g. 16 for xpointer(id("a")) with begin 9.
     */
    protected static int findClosingBrace(String s, int begin) throws InternalReferenceResolverException {
        int i = 0;
        int bracketLevel = 1;
        char[] arXpointer = s.substring(begin).toCharArray();
        while ( (i < arXpointer.length) && bracketLevel > 0) {
            switch (arXpointer[i]) {

                case '(': {
                    int numPrecedingEsc = 0;
                    // A parenthesis preceded by an odd number of '^' is escaped and does not
                    // change the level, while "^^(" still counts because its two escapes cancel
                    // out.
                    for (; s.charAt(begin + i - numPrecedingEsc - 1) == '^'; numPrecedingEsc++)
                        ; // count preceding escape characters
                    if (numPrecedingEsc % 2 == 0) {
                        bracketLevel++;
                    }
                    break;
                }
                case ')': {
                    int numPrecedingEsc = 0;
                    for (; s.charAt(begin + i - numPrecedingEsc - 1) == '^'; numPrecedingEsc++)
                        ; // count preceding escape characters
                    if (numPrecedingEsc % 2 == 0) {
                        bracketLevel--;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            i++;
        }

        if (bracketLevel == 0) {
            // i has already been advanced past the closing brace, so 1 is subtracted.
            return begin + i - 1;
        } else {
            Object[] args = {
                s
            };
            // When the string ends before the level returns to zero, the whole string is reported.
            throw new InternalReferenceResolverException("InternalReferenceResolver.04", args);
        }
    }

}
