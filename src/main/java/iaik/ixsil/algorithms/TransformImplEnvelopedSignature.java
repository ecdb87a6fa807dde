package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transform implementation. Uses the {@link TransformImplXPath2 XPath2 Transform} to implement the enveloped signature
 * transform.
 * 
 */
public class TransformImplEnvelopedSignature extends Transform {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    /**
     * The encapsulated XPath2 transform.
     */
    protected TransformImplXPath2 xPath2Transform_;

    /**
     * The DOM element representing this transform in the DOM document containing the signature.
     */
    protected Element transformDOMElem_;

    /**
     * Creates a new <tt>TransformImplEnvelopedSignature</tt> with URI
     * <tt>http://www.w3.org/2000/09/xmldsig#enveloped-signature</tt>.
     */
    public TransformImplEnvelopedSignature() {
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    /** {@inheritDoc} */
    public void setParameters(Element transformElem) {
        Utils.checkArgForNull(transformElem, "transformElement");
        transformDOMElem_ = transformElem;
    }

    /** {@inheritDoc} */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }

        // An element supplied by setParameters is returned as it is, so it keeps its parameters
        // and its place in the document.
        if (transformDOMElem_ == null) {
            transformDOMElem_ = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit
                    .getInitProperty("namespacePrefix.XMLSignature")
                    + "Transform");
            transformDOMElem_.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                    "Algorithm", uri_.toString());
        }

        return transformDOMElem_;
    }

    /** {@inheritDoc} */
    public Object transform() throws AlgorithmException {
        if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
            throw new AlgorithmException("Algorithm.27", new Object[] { "Enveloped Signature" });
        }

        if (inputNodeSet_ == null) {
            // This transform works only on node sets; a bare octet stream is rejected instead of
            // being parsed, unlike the canonicalization transforms.
            throw new AlgorithmException("Algorithm.49");
        }

        // if input node set is empty return an empty node set
        if (inputNodeSet_.getLength() == 0) {
            return DOMUtils.listToNodeList(new ArrayList());
        }

        try {

            // create a "generic" XPath2 transform using the TransformImplXPath2 class
            xPath2Transform_ = new TransformImplXPath2();
            // With here() the filter is anchored at the Transform element in the signature DOM, so
            // the nearest enclosing Signature is the one this transform belongs to, and it is subtracted.
            String xPathExpr = "here()/ancestor::dsig:Signature[1]";
            String xPathDSIGNSPrefix = "dsig";
            Map nsDeclarations = new HashMap(1);
            nsDeclarations.put(xPathDSIGNSPrefix, new URI("http://www.w3.org/2000/09/xmldsig#"));
            xPath2Transform_.addXPathFilter(xPathExpr, TransformImplXPath2.FILTER_MODE_SUBTRACT_, nsDeclarations);

            // replace this transform with the XPath2 transform in the Transform's DOM
            Node xPath2TransformDOMElem = xPath2Transform_.toElement(transformDOMElem_.getOwnerDocument());
            // here() resolves against the element in the DOM, so the XPath2 element has to be in
            // the Transform's place while it is evaluated; transformDOMElem_ must already be
            // attached to a parent, from setParameters or a prior toElement.
            transformDOMElem_.getParentNode().replaceChild(xPath2TransformDOMElem, transformDOMElem_);

            Object result;
            try {
                // pass current input set to XPath2 transform
                xPath2Transform_.setInput(inputNodeSet_, inputURI_);
                result = xPath2Transform_.transform();
            } finally {
                // replace again
                xPath2TransformDOMElem.getParentNode().replaceChild(transformDOMElem_, xPath2TransformDOMElem);
            }

            return result;
        } catch (Exception ex) {
            throw new AlgorithmException("Algorithm.50", ex);
        }
    }
}
