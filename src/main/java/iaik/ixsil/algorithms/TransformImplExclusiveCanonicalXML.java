package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Exclusive Canonical XML transform (comments omitted). The serializer implementation class is taken from the init
 * property <tt>CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass</tt> and loaded via reflection. If it
 * cannot be obtained an <tt>AlgorithmException</tt> is thrown.
 * </p>
 * <p>
 * If no <tt>InputNodeSet</tt> is set, the <tt>InputOctetStream</tt> is parsed into one.
 * </p>
 * <p>
 * The <tt>setInclusiveNamespacePrefixes</tt> method sets the value of the <tt>InclusiveNamespaces/@PrefixList</tt>
 * parameter.
 * </p>
 *
 */
public class TransformImplExclusiveCanonicalXML extends Transform {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2001/10/xml-exc-c14n#";

    /**
     * Indicates whether the canonical XML serialization should omit comments.
     */
    protected boolean omitComments_ = true;

    /**
     * Holds the string <tt>InclusiveNamespaces</tt>.
     */
    protected static final String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";

    /**
     * Holds the string <tt>PrefixList</tt>.
     */
    protected static final String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";

    /**
     * Holds the string for the ec14n namespace prefix.
     */
    protected static final String NAMESPACE_PREFIX_EC14N_ = "ec14n";

    /**
     * Holds the Exclusive Canonical XML <tt>InclusiveNamespaces/@PrefixList</tt> parameter value.
     */
    protected String inclusiveNamespacePrefixes_ = null;

    /**
     * Creates a new <tt>TransformImplExclusiveCanonicalXML</tt> with URI
     * <tt>http://www.w3.org/2001/10/xml-exc-c14n#</tt>.
     */
    public TransformImplExclusiveCanonicalXML() {
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    /**
     * Sets the Exclusive Canonical XML <tt>InclusiveNamespaces/@PrefixList</tt> parameter value. In fact just a blank
     * separated list of strings assumed to be namespace prefixes.
     * 
     * @param inclusiveNamespacesPrefixes
     *            the Exclusive Canonical XML <tt>InclusiveNamespaces/@PrefixList</tt> parameter value to be set. see
     *            {@link #inclusiveNamespacePrefixes_}.
     */
    public void setInclusiveNamespacePrefixes(String inclusiveNamespacesPrefixes) {
        inclusiveNamespacePrefixes_ = inclusiveNamespacesPrefixes;
    }

    /**
     * Returns the Exclusive Canonical XML <tt>InclusiveNamespaces/@PrefixList</tt> parameter value.
     * 
     * @return the Exclusive Canonical XML <tt>InclusiveNamespaces/@PrefixList</tt> parameter value. see
     *         {@link #inclusiveNamespacePrefixes_}.
     */
    public String getInclusiveNamespacePrefixes() {
        return inclusiveNamespacePrefixes_;
    }

    /** {@inheritDoc} */
    public void setParameters(Element transformEl) {
        Utils.checkArgForNull(transformEl, "transformEl");

        Element inclusiveNSPrefixesEl = DOMUtils.getChildElementByTagNameNS(transformEl,
                "http://www.w3.org/2001/10/xml-exc-c14n#", INCLUSIVENAMESPACES_TAG_, 1);
        if (inclusiveNSPrefixesEl != null) {
            // getAttributeNS returns an empty string when PrefixList is missing, and toElement
            // then writes no InclusiveNamespaces element for that value.
            inclusiveNamespacePrefixes_ = inclusiveNSPrefixesEl.getAttributeNS(null,
                    INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
        }
    }

    /** {@inheritDoc} */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }
        Element transformDOMElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "Transform");
        transformDOMElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        // append optional transform parameter InclusiveNamespaces
        if ((inclusiveNamespacePrefixes_ != null) && (inclusiveNamespacePrefixes_.length() > 0)) {
            Element inclusiveNSPrefixesEl = signatureDOMDoc.createElementNS(
                    "http://www.w3.org/2001/10/xml-exc-c14n#", NAMESPACE_PREFIX_EC14N_ + ":"
                            + INCLUSIVENAMESPACES_TAG_);
            // The xmlns:ec14n declaration is set explicitly because createElementNS only records
            // the prefix; without it a serialized element would use an undeclared prefix.
            inclusiveNSPrefixesEl.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"
                    + NAMESPACE_PREFIX_EC14N_, "http://www.w3.org/2001/10/xml-exc-c14n#");
            inclusiveNSPrefixesEl.setAttributeNS(null, INCLUSIVENAMESPACES_ATTR_PREFIXLIST_,
                    inclusiveNamespacePrefixes_);
            transformDOMElem.appendChild(inclusiveNSPrefixesEl);
        }

        return transformDOMElem;
    }

    /** {@inheritDoc} */
    public Object transform() throws AlgorithmException {
        if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
            throw new AlgorithmException("Algorithm.27", new Object[] { "Exclusive XML Canonicalization" });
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
                // This selects the whole parsed document, including attribute and namespace nodes,
                // as the input node set.
                xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", doc, null, null);
                inputNodeSet_ = xPathUtils.selectNodeSet(doc);

            } catch (Exception ex) {
                throw new AlgorithmException("Algorithm.33", ex);
            }
        }

        try {
            // retrieve canonical XML serialized results
            String canonicalXMLSerializerClassName = IXSILInit
                    .getInitProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");
            if (canonicalXMLSerializerClassName == null) {
                throw new InitException("Init.08",
                        new Object[] { "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass" });
            }

            // The parameter types must match exactly: a static
            // getExclusiveCanonicalXMLSerializer(NodeList, String, boolean). The prefix list may
            // be null when it is passed on.
            Class[] argClasses = new Class[] { Class.forName("org.w3c.dom.NodeList"),
                    Class.forName("java.lang.String"), boolean.class };
            Method retrieveCanonicalXMLSerializerMeth = Class.forName(canonicalXMLSerializerClassName).getMethod(
                    "getExclusiveCanonicalXMLSerializer", argClasses);

            // A null prefix list is passed through unchanged; what it means is up to the
            // serializer.
            Object[] args = new Object[] { inputNodeSet_, inclusiveNamespacePrefixes_, new Boolean(omitComments_) };
            ExclusiveCanonicalXMLSerializerInterface canonicalXMLSerializer = (ExclusiveCanonicalXMLSerializerInterface) retrieveCanonicalXMLSerializerMeth
                    .invoke(null, args);

            return canonicalXMLSerializer.serialize();
        } catch (Exception ex) {
            throw new AlgorithmException("Algorithm.32", ex);
        }
    }
}
