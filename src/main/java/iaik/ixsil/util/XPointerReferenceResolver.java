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

    protected InternalReferenceResolverImpl subsidiary_ = new InternalReferenceResolverImpl();

    protected Document xmlDocumentOM_;
    protected NodeList hereResult_;

    public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList heredResult) throws InternalReferenceResolverException {
        // mode 1: normal resolving
        return resolve(uri, xmlDocumentOM, heredResult, InternalReferenceResolverImpl.FLAT_RESULT_);
    }

    public NodeList resolveForest(URI uri, Document xmlDocumentOM, NodeList heredResult) throws InternalReferenceResolverException {
        // mode 2: forest resolving
        return resolve(uri, xmlDocumentOM, heredResult, InternalReferenceResolverImpl.FOREST_RESULT_);
    }

    protected NodeList resolve(URI uri, Document xmlDocumentOM, NodeList hereResult, int mode) throws InternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");
        xmlDocumentOM_ = xmlDocumentOM;
        hereResult_ = hereResult;

        String referenceUnescaped;
        if (uri.isReference()) {
            referenceUnescaped = uri.getReferenceUnescaped();
            String xpointer;
            boolean xpointerIsWellFormed = false;
            if (referenceUnescaped.startsWith(XPOINTER_OPENER_) || referenceUnescaped.startsWith(XMLNS_OPENER_)
                || referenceUnescaped.startsWith(ELEMENT_OPENER_)) {
                xpointer = referenceUnescaped;
                xpointerIsWellFormed = true;
            } else { // shortname-form
                xpointer = convertShorthandXPointer(referenceUnescaped);
            }

            NodeList xpResult = evaluateXPointer(convertElementParts(xpointer));

            ArrayList heredResultExpanded = new ArrayList();

            {
                for (int i = 0, len = xpResult.getLength(); i < len; i++) {
                    Node n = xpResult.item(i);
                    if (n.getNodeType() == Node.DOCUMENT_NODE) {// a document node is replaced by its comment, PI and element children
                        NodeList cl = n.getChildNodes();
                        for (int j = 0, len2 = cl.getLength(); j < len2; j++) {
                            if (cl.item(j).getNodeType() == Node.COMMENT_NODE || cl.item(j).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                                || cl.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                heredResultExpanded.add(cl.item(j));
                            }
                        }
                    } else {
                        heredResultExpanded.add(n);
                    }
                }
            }
            if (mode == InternalReferenceResolverImpl.FLAT_RESULT_) {
                ArrayList heredResultExpanded2 = new ArrayList();
                for (int i = 0, len = heredResultExpanded.size(); i < len; i++) {
                    Node n = (Node)heredResultExpanded.get(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {

                        XPathUtilsImpl xpath = null;

                        NodeList result = null;
                        try {
                            xpath = new XPathUtilsImpl();
                            // select the element with all descendants, attributes and namespace nodes
                            xpath.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
                            result = xpath.selectNodeSet(n);
                        } catch (Exception e) {
                            throw new IXSILRuntimeException("IXSILRuntime.01", e);
                        }

                        for (int j = 0; j < result.getLength(); j++) {
                            heredResultExpanded2.add(result.item(j));
                        }
                    } else {
                        heredResultExpanded2.add(n);
                    }
                }
                heredResultExpanded = heredResultExpanded2;
            }

            // filter out comments for shorthand pointers
            {
                if (!xpointerIsWellFormed) {
                    ArrayList heredResultExpanded2 = new ArrayList(heredResultExpanded.size());
                    for (int i = 0, len = heredResultExpanded.size(); i < len; i++) {
                        Node n = (Node)heredResultExpanded.get(i);
                        if (n.getNodeType() != Node.COMMENT_NODE) {
                            heredResultExpanded2.add(n);
                        }
                    }
                    heredResultExpanded = heredResultExpanded2;
                }
            }
            return DOMUtils.listToNodeList(new ArrayList(heredResultExpanded));
        } else { // has no fragment: delegate to the subsidiary resolver
            if (mode == InternalReferenceResolverImpl.FLAT_RESULT_) {
                return subsidiary_.resolve(uri, xmlDocumentOM_, hereResult_);
            } else {
                return subsidiary_.resolveForest(uri, xmlDocumentOM_, hereResult_);
            }
        }
    }

    protected NodeList evaluateXPointer(String xpointer) throws InternalReferenceResolverException {
        Hashtable prefixes = parseXmlNSDeclarations(xpointer);

        NodeList result = DOMUtils.listToNodeList(new ArrayList(1));
        XPathUtilsImpl xpath = null;
        Enumeration xps = parseXPointers(xpointer).elements();
        String prefixesS = makePrefixString(prefixes);
        Node contextNt = (hereResult_ != null) ? hereResult_.item(0) : null;
        while (xps.hasMoreElements()) {
            String xp = (String)xps.nextElement();

            try {
                xpath = new XPathUtilsImpl();
                xpath.setupContext(xp, contextNt, prefixesS, hereResult_);
                result = xpath.selectNodeSet(xmlDocumentOM_);
            } catch (Exception e) {
                Object[] params = {
                    xp
                };
                throw new InternalReferenceResolverException("InternalReferenceResolver.03", params, e);
            }
            if (result != null && result.getLength() > 0) {
                break;
            }
        }
        return result;
    }

    protected String makePrefixString(Hashtable prefixes) {
        Iterator keys = prefixes.keySet().iterator();
        StringWriter temp = new StringWriter();
        while (keys.hasNext()) {
            String prefix = (String)keys.next();
            if (prefix.equals("xmlns")) {
                continue;
            }
            temp.write(prefix.substring("xmlns:".length()));
            temp.write(" " + (String)prefixes.get(prefix) + " ");
        }
        return temp.toString();
    }

    // xmlns(xmlns=bla)xmlns(xbrl="http://www.xbrl.org/repository/instance")
    protected static Hashtable parseXmlNSDeclarations(String xpointer) throws InternalReferenceResolverException {
        Hashtable ht = new Hashtable(4);
        int search = 0;
        int idx = 0;

        while ( (idx = xpointer.indexOf(XMLNS_OPENER_, search)) >= 0) {
            search = idx + XMLNS_OPENER_.length();
            int end = findClosingBrace(xpointer, search);
            int startns = search;
            int endns = end + 1;
            search = endns;
            String body = xpointer.substring(startns, endns - 1);

            int hasEq = body.indexOf('=');

            if (-1 == hasEq) {
                throw new InternalReferenceResolverException("InternalReferenceResolver.05", new Object[] {
                    body
                });
            }

            String xmlns = body.substring(0, hasEq);
            String ns = body.substring(hasEq + 1, body.length());

            ht.put("xmlns:" + xmlns, ns);

        }
        return ht;
    }

    // xmlns(xmlns=bla)xpointer(//bla:bla)
    protected static Vector parseXPointers(String xpointer) throws InternalReferenceResolverException {
        Vector xpointers = new Vector();
        int search = 0;
        while (true) {
            int idx = xpointer.indexOf(XPOINTER_OPENER_, search);

            if (idx < 0) {
                break;
            }
            search = idx + XPOINTER_OPENER_.length();

            int end = findClosingBrace(xpointer, search);

            int startx = search;
            int endx = end + 1;
            search = endx;
            xpointers.add(xpointer.substring(startx, endx - 1));
        }
        return xpointers;
    }

    protected static String convertShorthandXPointer(String xpointerS) {
        return XPOINTER_OPENER_ + "id(" + toXPathLiteral(escapeSchemeData(xpointerS)) + ")" + ")";
    }

    // escapes '^', '(' and ')' with the XPointer escape character '^'
    private static String escapeSchemeData(String s) {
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
        if (value.indexOf('"') == -1) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') == -1) {
            return "'" + value + "'";
        }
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
        String elementS = element.substring(ELEMENT_OPENER_.length(), element.length() - 1);
        StringBuffer result = new StringBuffer(element.length());
        result.append(XPOINTER_OPENER_);
        int openerIdx = elementS.indexOf('/');
        if (openerIdx != 0) {
            String idPart = null;
            if (openerIdx != -1) {
                idPart = elementS.substring(0, openerIdx);
            } else {
                idPart = elementS;
            }
            result.append("id(\"" + idPart + "\")");
        }
        if (openerIdx != -1) {
            String numArray = elementS.substring(openerIdx);
            StringTokenizer tokenizer = new StringTokenizer(numArray, "/");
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

    protected static String convertElementParts(String xpointerS) throws InternalReferenceResolverException {
        StringBuffer result = new StringBuffer(xpointerS.length());

        int idx = 0;
        int idxEnd = 0;
        idx = xpointerS.indexOf(ELEMENT_OPENER_);

        if (idx == -1) {
            return xpointerS;
        } //just a shortcut
        while (idx != -1) {
            String begin = xpointerS.substring(idxEnd, idx);
            idxEnd = findClosingBrace(xpointerS, idx + ELEMENT_OPENER_.length()) + 1;
            String elementPart = xpointerS.substring(idx, idxEnd);
            String xp = convertElementPart(elementPart);
            result.append(begin);
            result.append(xp);
            idx = xpointerS.indexOf(ELEMENT_OPENER_, idxEnd);
        }
        result.append(xpointerS.substring(idxEnd, xpointerS.length()));
        return result.toString();
    }

    protected static int findClosingBrace(String s, int begin) throws InternalReferenceResolverException {
        int i = 0;
        int bracketLevel = 1;
        char[] arXpointer = s.substring(begin).toCharArray();
        while ( (i < arXpointer.length) && bracketLevel > 0) {
            switch (arXpointer[i]) {

                case '(': {
                    int numFollowEsc = 0;
                    for (; s.charAt(begin + i - numFollowEsc - 1) == '^'; numFollowEsc++)
                        ; // count preceding escape characters
                    if (numFollowEsc % 2 == 0) {
                        bracketLevel++;
                    }
                    break;
                }
                case ')': {
                    int numFollowEsc = 0;
                    for (; s.charAt(begin + i - numFollowEsc - 1) == '^'; numFollowEsc++)
                        ; // count preceding escape characters
                    if (numFollowEsc % 2 == 0) {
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
            return begin + i - 1;
        } else {
            Object[] args = {
                s
            };
            throw new InternalReferenceResolverException("InternalReferenceResolver.04", args);
        }
    }

}
