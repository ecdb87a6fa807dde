package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>Verifier</code> deals with signature reconstruction. Thus, this class
 * provides signature verification.
 */
public class Verifier extends SignatureHandler
{
	/*========================================================================================
	 * VARIABLE section
	 *========================================================================================*/

    protected String signatureSelectorXPath_;
    protected Signature signature_;
    

    /*========================================================================================
	 * CONSTRUCTOR section
	 *========================================================================================*/

    /**
     * Constructs a new <code>Verifier</code> object from a <code>ds:Signature</code> XML
     * element and a base URI for relative reference resolving within a XML signature.
     *
     * @param signature a DOM element (<code>ds:Signature</code>)
     * @param baseURI the base URI
     *
     * @throws VerifierException if the <code>signature</code> element is not a
     *         <code>ds:Signature</code> element or if any other error occurs
     */
    public Verifier(Element signature, URI baseURI)
        throws SignatureHandlerException
    {
        super(signature.getOwnerDocument(), baseURI);

        // useCase_ false makes TransformInstruction objects built with this handler read URI, Type
        // and transforms from the existing elements.
        useCase_ = false;
        // No MIME type or resource directory is passed, and schema validation is not forced.
        initialize(signature, null, null, false);
    }


    /**
     * Constructs a new <code>Verifier</code> object from a <code>ds:Signature</code> XML
     * element and a base URI for relative reference resolving within a XML signature.
     *
     * @param signature a DOM element (<code>ds:Signature</code>)
     * @param baseURI the base URI
     * @param forceSignValidation if <code>true</code> a (new) schema validation of the signature
     *        element is forced also if the signature element has already been schema validated
     *        successfully
     *
     * @throws VerifierException if the <code>signature</code> element is not a
     *         <code>ds:Signature</code> element or if any other error occurs
     */
    public Verifier(Element signature, URI baseURI, boolean forceSignValidation)
        throws SignatureHandlerException
    {
        super(signature.getOwnerDocument(), baseURI);

        useCase_ = false;
        initialize(signature, null, null, forceSignValidation);
    }


    /**
     * Constructs a new <code>Verifier</code> object from a document, an XPath
     * pointing to a <code>ds:Signature</code> node and a base URI for relative reference
     * resolving within a XML signature.
     *
     * @param xmlDocument the DOM document containing the XML'ed signature
     * @param baseURI the base URI
     * @param signatureSelectorXPath the XPath expressions that must point to a
     *        DOM node containing a <code>ds:Signature</code> element (as its first
     *        child)
     * @param namespacePrefixList PrefixList that must contain an entry for each namespace
     *        prefix on an element addressed by the <code>signatureSelectorXPath</code>; the
     *        <code>namespacePrefixList</code> must have a format like in the following
     *        example:
     *        <pre>
     *        ds http://www.w3.org/2000/09/xmldsig# foo http://www.example.com/namespaces#
     *        </pre>
     *
     * @throws VerifierException if an error occurs
     */
    public Verifier(Document xmlDocument, URI baseURI,
                    String signatureSelectorXPath, String namespacePrefixList)
        throws SignatureHandlerException
    {
        super(xmlDocument, baseURI);

        useCase_ = false;
        // Only the XPath is required. namespacePrefixList is passed on as given.
        Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");

        initialize(signatureSelectorXPath, namespacePrefixList, null, null, false);
    }


    /**
     * Constructs a new <code>Verifier</code> object from a document, an XPath
     * pointing to a <code>ds:Signature</code> node and a base URI for relative reference
     * resolving within a XML signature.
     *
     * @param xmlDocument the DOM document containing the XML'ed signature
     * @param baseURI the base URI
     * @param signatureSelectorXPath the XPath expressions that must point to a
     *        DOM node containing a <code>ds:Signature</code> element (as its first
     *        child)
     * @param namespacePrefixList PrefixList that must contain an entry for each namespace
     *        prefix on an element addressed by the <code>signatureSelectorXPath</code>; the
     *        <code>namespacePrefixList</code> must have a format like in the following
     *        example:
     *        <pre>
     *        ds http://www.w3.org/2000/09/xmldsig# foo http://www.example.com/namespaces#
     *        </pre>
     * @param forceSignValidation if <code>true</code> a (new) schema validation of the signature
     *        element is forced also if the signature element has already been schema validated
     *        successfully
     *
     * @throws VerifierException if an error occurs
     */
    public Verifier(Document xmlDocument, URI baseURI,
                    String signatureSelectorXPath, String namespacePrefixList,
                    boolean forceSignValidation)
        throws SignatureHandlerException
    {
        super(xmlDocument, baseURI);

        useCase_ = false;
        Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");

        initialize(signatureSelectorXPath, namespacePrefixList, null, null, forceSignValidation);
    }


    /**
     * Constructs a new <code>Verifier</code> object from a stream, an XPath
     * pointing to a <code>ds:Signature</code> node and a base URI for relative reference
     * resolving within a XML signature.
     *
     * @param xmlStream a stream containing the XML'ed signature
     * @param baseURI the base URI
     * @param signatureSelectorXPath the XPath expressions that must point to a
     *        DOM node containing a <code>ds:Signature</code> element (as its first
     *        child)
     * @param namespacePrefixList PrefixList that must contain an entry for each namespace
     *        prefix on an element addressed by the <code>signatureSelectorXPath</code>; the
     *        <code>namespacePrefixList</code> must have a format like in the following
     *        example:
     *        <pre>
     *        ds http://www.w3.org/2000/09/xmldsig# foo http://www.example.com/namespaces#
     *        </pre>
     *
     * @throws VerifierException if an error occurs
     */
    public Verifier(InputStream xmlStream, URI baseURI,
                    String signatureSelectorXPath, String namespacePrefixList)
        throws SignatureHandlerException
    {
        // Delegates with no MIME type and no resource base directory.
        this(xmlStream, baseURI, signatureSelectorXPath, namespacePrefixList, null, null);
    }


	/**
	 * Constructs a new <code>Verifier</code> object from a stream, an XPath
	 * pointing to a <code>ds:Signature</code> node and a base URI for relative reference
	 * resolving within a XML signature.
	 *
	 * @param xmlStream a stream containing the XML'ed signature
	 * @param baseURI the base URI
	 * @param signatureSelectorXPath the XPath expressions that must point to a
	 *        DOM node containing a <code>ds:Signature</code> element (as its first
	 *        child)
     * @param namespacePrefixList PrefixList that must contain an entry for each namespace
     *        prefix on an element addressed by the <code>signatureSelectorXPath</code>; the
     *        <code>namespacePrefixList</code> must have a format like in the following
     *        example:
     *        <pre>
     *        ds http://www.w3.org/2000/09/xmldsig# foo http://www.example.com/namespaces#
     *        </pre>
	 * @param mimeType the MIME type passed on for parsing and schema validation
	 * @param resourceBaseDir the base directory for resolving resources
	 *
	 * @throws VerifierException if an error occurs
	 */
	public Verifier(InputStream xmlStream, URI baseURI,
					String signatureSelectorXPath, String namespacePrefixList,
					String mimeType, String resourceBaseDir)
		throws SignatureHandlerException
	{
		super(xmlStream, baseURI, mimeType, resourceBaseDir);

		useCase_ = false;
		Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");

		initialize(signatureSelectorXPath, namespacePrefixList, mimeType, resourceBaseDir, false);
	}

    
    /*========================================================================================
     * METHODS section
     *========================================================================================*/

	public VerifierSignature getSignature()
	{
		return signature_;
	}

    
    public Document getDocument()
    {
        return signatureDocOM_;
    }


    /**
     * Selects the signature element with the XPath, then continues with element initialization. A
     * VerifierException passes through unchanged, and any other exception is wrapped as
     * Verifier.02.
     */
    protected void initialize(String signatureSelectorXPath,
							  String namespacePrefixList,
							  String mimeType, String resourceBaseDir,
			                  boolean forceSignValidation)
		throws SignatureHandlerException
	{
		try {
            Date xpathStart = new Date();
			XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
			xpathUtils.setupContext(signatureSelectorXPath,
									signatureDocOM_.getDocumentElement(),
									namespacePrefixList, null);
            // The XPath is evaluated with the document element as its context node.
            Element signatureElem = xpathUtils.selectElement(signatureDocOM_.getDocumentElement());

            if (IXSILInit.getPrintDebugLog() == true) {
                Date xpathEnd = new Date();
                // Milliseconds padded to five digits, e.g. 1234 ms prints as 01234.
                String duration = (new DecimalFormat("00000")).format(xpathEnd.getTime() - xpathStart.getTime());
                IXSILInit.getDebugLogPrintStream().print(
                    "-------------- Selected XML Signature via XPath ");
                IXSILInit.getDebugLogPrintStream().println(
                    "(Duration = " + duration + "ms) -------------");
            }

			// schema validation done inside
			initialize(signatureElem, mimeType, resourceBaseDir, forceSignValidation);
		}
		catch (Exception exc) {
			// Rethrown as is so the original message key is kept instead of being wrapped in
			// Verifier.02.
			if (exc instanceof VerifierException) {
				throw (VerifierException)exc;
			}
			else {
				throw new VerifierException("Verifier.02", exc);
			}
		}
	}


    /**
     * Checks the element name, schema-validates the element, then builds the Signature from
     * whichever element is in use.
     */
    protected void initialize(Element dsSignature, String mimeType,
                              String resourceBaseDir,
			                  boolean forceSignValidation)
        throws SignatureHandlerException
    {
        try {
            Date validationStart = new Date();
            // Rejects anything that is not Signature in the XML Signature namespace. The message
            // carries the actual tag name.
            if (!DOMUtils.checkExpandedElementName(dsSignature,
                                                   "http://www.w3.org/2000/09/xmldsig#",
                                                   "Signature")) {
                throw new VerifierException("Verifier.01",
                                            new java.lang.Object[] { dsSignature.getTagName() });
            }
 
            // schema validate the signature element
            Element signatureElem = DOMUtils.schemaValidateSignatureElement(dsSignature,
																			mimeType, resourceBaseDir);
            // Validation always runs. The validated tree replaces the original only when
            // validation is forced or validated_ is false; otherwise the original element is kept.
            if (forceSignValidation || !validated_) {
                // replace the original signature element in the DOM tree with the schema validated DOM tree
                DOMUtils.replaceSignatureElement(dsSignature, signatureElem);
                // Later processing must use the replacement element, since that is the one now in
                // the tree.
                dsSignature = signatureElem;
            }

            if (IXSILInit.getPrintDebugLog() == true) {
                Date validationEnd = new Date();
                String duration = (new DecimalFormat("00000")).format(validationEnd.getTime() - validationStart.getTime());
                IXSILInit.getDebugLogPrintStream().print(
                    "-------------- Schema validated XML Signature ");
                IXSILInit.getDebugLogPrintStream().println(
                    "(Duration = " + duration + "ms) -------------");
            }
    
            // Passes this handler, whose useCase_ is false, so objects built from it take the
            // verifying path.
            signature_ = new Signature(dsSignature, this);
		}
		catch (Exception exc) {
			if (exc instanceof VerifierException) {
				throw (VerifierException)exc;
			}
			else {
				throw new VerifierException("Verifier.02", exc);
			}
		}
	}
}
