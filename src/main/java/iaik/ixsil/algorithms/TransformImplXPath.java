package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>
 * XPath filtering transform. Each node of the input node set is kept if the XPath expression evaluates to true for
 * it.
 * </p>
 * <p>
 * If neither the <tt>InputNodeSet</tt> nor the <tt>InputOctetStream</tt> or no XPath is initialized <tt>transform()
 * </tt> throws an <tt>AlgorithmException</tt>.
 * </p>
 * <p>
 * If no <tt>InputNodeSet</tt> is set, the <tt>InputOctetStream</tt> is parsed into one.
 * </p>
 * <p>
 * The <tt>setXPath</tt> method sets the evaluated contents of <tt>xmldsig#XPath</tt>.
 * </p>
 */
public class TransformImplXPath extends Transform {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    /**
     * Holds the transform input parameter: The XPath to be used in the XPath transform.
     */
    protected String xPath_;

    /**
     * Holds the DOM element containing the XPath transform parameter in the obtained DOM document.
     */
    protected Element xPathParamDOMElem_;

    /**
     * Holds the namespace declarations for the XPath expression.
     */
    protected ArrayList xPathNSDeclarations_;

    /**
     * Creates a new <tt>TransformImplXPath</tt> with URI <tt>http://www.w3.org/TR/1999/REC-xpath-19991116</tt>.
     */
    public TransformImplXPath() {
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    /** {@inheritDoc} */
    public void setParameters(Element transformEl) throws AlgorithmException {

        Utils.checkArgForNull(transformEl, "transformElement");

        try {
            // parse parameters
            xPathParamDOMElem_ = DOMUtils.getChildElementByTagNameNS(transformEl,
                    "http://www.w3.org/2000/09/xmldsig#", "XPath", 1);
            if (xPathParamDOMElem_ == null) {
                throw new AlgorithmException("Algorithm.24");
            }
            // trim() on a non-null string never returns null, so the check below is reached only
            // if getCharacterData returned null, and then trim() throws first; that exception is
            // wrapped as Algorithm.26.
            xPath_ = DOMUtils.getCharacterData(xPathParamDOMElem_).trim();
            if (xPath_ == null) {
                throw new AlgorithmException("Algorithm.25");
            }
        } catch (Exception ex) {

            // This rethrows this method's own AlgorithmExceptions unchanged so their specific
            // codes are kept, and wraps everything else.
            if (ex instanceof AlgorithmException) {
                throw (AlgorithmException) ex;
            } else {
                throw new AlgorithmException("Algorithm.26", ex);
            }
        }
    }

    /**
     * Returns the algorithm's XPath element.
     * 
     * @return the algorithm's XPath <tt>Element</tt>.
     */
    public Element getXPathElement() {
        return xPathParamDOMElem_;
    }

    /**
     * Sets the parameter XPath.
     * 
     * @param xPath
     *            the XPath as a <tt>String</tt>.
     */
    public void setXPath(String xPath) {
        xPath_ = xPath;
    }

    /**
     * Returns the parameter XPath.
     * 
     * @return the XPath as a <tt>String</tt>.
     */
    public String getXPath() {
        return xPath_;
    }

    /**
     * Adds a namespace declaration for the XPath expression. The declarations are written to the XPath element by
     * <tt>toElement</tt>.
     * 
     * @param nSPrefix
     *            the namespace prefix.
     * @param nSURI
     *            the namespace URI.
     */
    public void addNSDeclaration(String nSPrefix, URI nSURI) {
        Utils.checkArgForNull(nSPrefix, "nSPrefix");
        Utils.checkArgForNull(nSURI, "nSURI");
        // The condition passed here is true exactly for an empty prefix.
        Utils.checkArgForCondition("nSPrefix", "".equals(nSPrefix));
        Utils.checkArgForCondition("nSURI", "".equals(nSURI.toString()));

        if (xPathNSDeclarations_ == null) {
            xPathNSDeclarations_ = new ArrayList();
        }

        xPathNSDeclarations_.add(new NSDeclaration(nSPrefix, nSURI.toString()));
    }

    /** {@inheritDoc} */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }
        if (xPath_ == null) {
            throw new AlgorithmException("Algorithm.23");
        }

        Element transformDOMElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "Transform");
        transformDOMElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        // This overwrites any element kept from setParameters, so after this call here() and
        // checkBackingDOM refer to the newly built element.
        xPathParamDOMElem_ = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "XPath");
        Text xPathValueTextNode = signatureDOMDoc.createTextNode(xPath_);
        xPathParamDOMElem_.appendChild(xPathValueTextNode);
        transformDOMElem.appendChild(xPathParamDOMElem_);

        if (xPathNSDeclarations_ != null) {
            for (Iterator iter = xPathNSDeclarations_.iterator(); iter.hasNext();) {
                NSDeclaration nSDeclaration = (NSDeclaration) iter.next();
                // The declarations go on the XPath element itself, because it is the context node
                // the expression is evaluated from.
                xPathParamDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/",
                        "xmlns:" + nSDeclaration.nSPrefix_, nSDeclaration.nSURI_);
            }
        }

        return transformDOMElem;
    }

    /** {@inheritDoc} */
    public Object transform() throws AlgorithmException {
        if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
            throw new AlgorithmException("Algorithm.27", new Object[] { "XPath" });
        }
        if (xPath_ == null) {
            throw new AlgorithmException("Algorithm.23");
        }

        if (inputNodeSet_ == null) {
            try {
                // parse input
                Document doc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_,
                        DOMUtils.VALIDATION_NO_, null, null);

                // distribute namespace declarations
                distributeNSDeclarations(doc.getDocumentElement(), false);

                // create input node set
                XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
                // Unlike the canonicalization transforms, the context here is the document
                // element, while the selection below is still evaluated from the document.
                xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", doc.getDocumentElement(), null, null);
                inputNodeSet_ = xPathUtils.selectNodeSet(doc);
            } catch (Exception ex) {
                throw new AlgorithmException("Algorithm.33", ex);
            }
        }

        // This runs before the filtering, so a here() expression never gets evaluated against a
        // DOM other than the one holding the XPath element.
        checkBackingDOM();

        // apply XPath on every node of this node set
        ArrayList list = new ArrayList();
        // The XPath element is the single node passed as the context list, so here() resolves to
        // it.
        list.add(xPathParamDOMElem_);
        NodeList contextNodeList = DOMUtils.listToNodeList(list);
        ArrayList results = new ArrayList();
        XPathUtilsInterface xPathUtils;
        try {
            xPathUtils = XPathUtilsInterface.getInstance();
            // This needs xPathParamDOMElem_, which only setParameters or toElement provide; after
            // setXPath alone it is still null.
            xPathUtils.setupContext(xPath_, xPathParamDOMElem_, null, contextNodeList);
            for (int i = 0; i < inputNodeSet_.getLength(); i++) {
                // Each input node is kept only if the expression is true with that node as
                // context; nodes keep their input order and duplicates are not removed.
                if (xPathUtils.selectBoolean(inputNodeSet_.item(i))) {
                    results.add(inputNodeSet_.item(i));
                }
            }
        } catch (Exception ex) {
            throw new AlgorithmException("Algorithm.28", ex);
        }

        return DOMUtils.listToNodeList(results);
    }

    /**
     * Checks if the second (inner) backing DOM is the same as the first (outer) one.
     * 
     * @throws AlgorithmException
     *             if the two backing DOMs are not the same.
     */
    protected void checkBackingDOM() throws AlgorithmException {
        // This is a plain substring test, so the string here() anywhere in the expression, even
        // inside a literal, turns the check on.
        if (xPath_.indexOf("here()") != -1) {
            // XPath transform uses "here()"!
            Document outerBackingDOM = null;
            // The first node with an owner document decides. Document nodes have no owner, so an
            // input made only of those skips the check.
            for (int i = 0; i < inputNodeSet_.getLength(); i++) {
                outerBackingDOM = inputNodeSet_.item(i).getOwnerDocument();
                if (outerBackingDOM != null) {
                    break;
                }
            }
            if ((outerBackingDOM != null) && (outerBackingDOM != xPathParamDOMElem_.getOwnerDocument())) {
                throw new AlgorithmException("Algorithm.51");
            }
        }
    }

    /**
     * Helper class representing a namespace declaration for the XPath expression.
     */
    protected class NSDeclaration {

        /**
         * Holds the namespace prefix.
         */
        public String nSPrefix_;

        /**
         * Holds the namespace URI.
         */
        public String nSURI_;

        /**
         * Creates a new <tt>NSDeclaration</tt>.
         * 
         * @param nSPrefix
         *            the namespace prefix.
         * @param nSURI
         *            the namespace URI.
         */
        public NSDeclaration(String nSPrefix, String nSURI) {
            nSPrefix_ = nSPrefix;
            nSURI_ = nSURI;
        }
    }
}
