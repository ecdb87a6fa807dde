/*
 * Serializes the transform input as Canonical XML and builds the matching Transform element for a
 * signature. transform() needs either a node set or an octet stream; when only the stream is set,
 * it parses it and selects a full node set first. It then looks up a serializer class named in an
 * init property and calls that class's factory by reflection, passing the node set and the
 * omitComments_ flag. A subclass may clear omitComments_ in its constructor to keep comments.
 */
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Canonical XML transform (comments omitted). The serializer implementation class is taken from the init property
 * <tt>CanonicalXMLSerializer.CanonicalXMLImplementingClass</tt> and loaded via reflection. If it cannot be obtained an
 * <tt>AlgorithmException</tt> is thrown.
 * </p>
 * <p>
 * If no <tt>InputNodeSet</tt> is set, the <tt>InputOctetStream</tt> is parsed into one.
 * </p>
 * 
 */
public class TransformImplCanonicalXML extends Transform {

    /**
     * Holds the default algorithm URI.
     */
    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    /**
     * Indicates whether the canonical XML serialization should omit comments.
     */
    protected boolean omitComments_ = true;

    /**
     * Creates a new <tt>TransformImplCanonicalXML</tt> with URI
     * <tt>http://www.w3.org/TR/2001/REC-xml-c14n-20010315</tt>.
     */
    public TransformImplCanonicalXML() {
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException ex) {
            // The URI is a fixed constant, so a parse failure surfaces as an unchecked exception
            // and the constructor declares no checked one.
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    /** {@inheritDoc} */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }
        // The prefix property is joined to "Transform" with no separator added, so a value such as
        // "dsig:" yields "dsig:Transform".
        Element transformDOMElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit
                .getInitProperty("namespacePrefix.XMLSignature")
                + "Transform");
        transformDOMElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        return transformDOMElem;
    }

    /** {@inheritDoc} */
    public Object transform() throws AlgorithmException {
        if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
            throw new AlgorithmException("Algorithm.27", new Object[] { "Canonical XML" });
        }

        // An existing node set takes priority, so the octet stream is ignored whenever both are
        // set.
        if (inputNodeSet_ == null) {
            try {
                // parse input
                Document doc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_,
                        DOMUtils.VALIDATION_NO_, null, null);

                // distribute namespace declarations
                distributeNSDeclarations(doc.getDocumentElement(), false);

                // create input node set
                XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
                // Selects every descendant-or-self node, attribute and namespace node of the
                // parsed document, so the whole document becomes the input set.
                xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", doc, null, null);
                // Stored in the field, so a later transform() call reuses this set instead of
                // parsing again.
                inputNodeSet_ = xPathUtils.selectNodeSet(doc);
            } catch (Exception ex) {
                throw new AlgorithmException("Algorithm.33", ex);
            }
        }

        try {

            // retrieve canonical XML serialized results
            String canonicalXMLSerializerClassName = IXSILInit
                    .getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");
            // A missing property becomes an InitException, which the catch below wraps as
            // Algorithm.32.
            if (canonicalXMLSerializerClassName == null) {
                throw new InitException("Init.08",
                        new Object[] { "CanonicalXMLSerializer.CanonicalXMLImplementingClass" });
            }

            // getMethod matches parameter types exactly, so the factory must take a NodeList and a
            // primitive boolean.
            Class[] argClasses = new Class[] { Class.forName("org.w3c.dom.NodeList"), boolean.class };
            Method retrieveCanonicalXMLSerializerMeth = Class.forName(canonicalXMLSerializerClassName).getMethod(
                    "getCanonicalXMLSerializer", argClasses);

            Object[] args = new Object[] { inputNodeSet_, new Boolean(omitComments_) };
            // Invoking with a null target means the factory must be static.
            CanonicalXMLSerializerInterface canonicalXMLSerializer = (CanonicalXMLSerializerInterface) retrieveCanonicalXMLSerializerMeth
                    .invoke(null, args);

            return canonicalXMLSerializer.serialize();
        } catch (Exception ex) {
            // Wraps class lookup and reflection failures, as well as a ClassCastException if the
            // factory returns some other type.
            throw new AlgorithmException("Algorithm.32", ex);
        }
    }
}
