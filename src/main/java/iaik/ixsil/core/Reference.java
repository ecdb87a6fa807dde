package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Reference class represents a ds:Reference element
 * (Transforms?, DigestMethod, DigestValue), both for signature creation and for signature
 * verification.
 */
class Reference extends TransformInstruction implements SignerReference, VerifierReference
{
	/**
	 * The SignatureHandler object which created this Reference instance
	 */
	protected SignatureHandler signatureHandler_;

	/**
	 * The DOM Attribute object of the ds:Reference Element's Id attribute
	 */
	protected Attr idAttr_;

	/**
	 * The digest algorithm (ds:DigestMethod)
	 */
	protected DigestAlgorithm digestAlgorithm_;

	/**
	 * The digest calculated from the referenced data, or <code>null</code>
	 */
	protected byte[] calculatedDigest_;

	/**
	 * A value of false indicates that this object has not yet been added to a container
	 */
	protected boolean addedToContainer_;

	/**
	 * Creates a new Reference from the passed DOM element.
	 *
	 * @param referenceDOMElem an empty ds:Reference element for signature creation, or the
	 *        ds:Reference element of the signature to be verified
	 * @param signatureHandler the SignatureHandler which creates this Reference
	 * @exception TransformInstructionException if the ds:Reference element cannot be parsed
	 */
	protected Reference(Element referenceDOMElem, SignatureHandler signatureHandler)
		throws TransformInstructionException
	{
		super(referenceDOMElem, signatureHandler);
		signatureHandler_ = signatureHandler;
		addedToContainer_ = false;
		calculatedDigest_ = null;

		// When creating a signature the element is still empty, so nothing is parsed.
		// digestAlgorithm_ stays null until setDigestAlgorithm, and digest() fails with
		// Reference.04 until then.
		if (signatureHandler_.useCase_) {
			idAttr_ = null;
			digestAlgorithm_ = null;
			return;
		}

		idAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"Id");
		Element digestMethodElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "DigestMethod", 1);
		Element digestValueElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
		// Verification needs both elements. A missing one fails here, at construction, rather than
		// later when the digest is verified.
		if (digestMethodElem == null || digestValueElem == null) {
			throw new TransformInstructionException("Reference.01");
		}
		try {
			// Any failure to create or configure the algorithm, such as an unknown Algorithm URI
			// or bad parameters, surfaces as Reference.02. The constructor therefore throws only
			// TransformInstructionException.
			digestAlgorithm_ = algorithmFactory_.createDigestAlgorithm(new URI(
				digestMethodElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm")));
			digestAlgorithm_.setParameters(digestMethodElem);
		}
		catch (Exception e) {
			throw new TransformInstructionException("Reference.02", e);
		}
	}

	/**
	 * Sets this Reference's Id attribute; <code>null</code> removes it.
	 *
	 * @param id the Id value
	 */
	public void setId(String id)
	{
		DOMUtils.setAttribute(transInstrDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
			"Id", id);
		// The attribute node is read back from the element, so getId always reflects the DOM. A
		// null id also clears the cached node.
		idAttr_ = (id == null) ? null : transInstrDOMElem_.getAttributeNodeNS(
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
	}

	/**
	 * @return the Id attribute of this Reference, or <code>null</code>
	 */
	public String getId()
	{
		return (idAttr_ == null) ? null : idAttr_.getValue();
	}

	/**
	 * Sets the digest algorithm and places its ds:DigestMethod element before ds:DigestValue.
	 *
	 * @param digestAlgorithm the digest algorithm
	 * @exception ReferenceException if the ds:DigestMethod element cannot be created
	 */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException
	{
		Utils.checkArgForNull(digestAlgorithm, "digestAlgorithm");
		Element digestMethodElem;
		try {
			digestMethodElem = digestAlgorithm.toElement(transInstrDOMElem_.getOwnerDocument());
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.03", e);
		}
		Element oldElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "DigestMethod", 1);
		if (oldElem != null) {
			transInstrDOMElem_.replaceChild(digestMethodElem, oldElem);
		}
		else {
			// With no ds:DigestValue present, DOM insertBefore with a null reference node appends.
			// computeDigest later appends ds:DigestValue after it, so DigestMethod still precedes
			// DigestValue.
			transInstrDOMElem_.insertBefore(digestMethodElem, DOMUtils.getChildElementByTagNameNS(
				transInstrDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1));
		}
		digestAlgorithm_ = digestAlgorithm;
	}

	/**
	 * @return the digest algorithm, or <code>null</code> if none is set
	 */
	public DigestAlgorithm getDigestAlgorithm()
	{
		return digestAlgorithm_;
	}

	/**
	 * Processes the transforms in the range 0 ... lastPlusOne - 1 and, if requested, digests the
	 * result; a result of all transforms that is a node set is canonicalized before digesting.
	 *
	 * @param lastPlusOne the number of transforms to be processed
	 * @param digest whether the result is digested
	 * @return the digest (<code>byte[]</code>) if <code>digest</code> is <code>true</code>,
	 *         otherwise the result of the transforms (an <code>InputStream</code> or a
	 *         <code>NodeList</code>)
	 * @exception ReferenceException if processing the transforms or digesting fails
	 */
	public java.lang.Object processTransforms(int lastPlusOne, boolean digest) throws ReferenceException
	{
		if (!digest) {
			try {
				// Failures of the transforms are reported with the same code, Reference.05, as
				// failures while digesting.
				return internalProcessTransforms(lastPlusOne, false, true);
			}
			catch (TransformInstructionException e) {
				throw new ReferenceException("Reference.05", e);
			}
		}
		return digest(lastPlusOne);
	}

	/**
	 * Computes the digest of the data referenced and transformed, and writes it base64 encoded
	 * into the ds:DigestValue element.
	 *
	 * @exception ReferenceException if the digest cannot be computed
	 */
	protected void computeDigest() throws ReferenceException
	{
		// Digests over all transforms and also stores the result as the calculated digest.
		byte[] digestValue = digest(transforms_.size());
		Element digestValueElem = transInstrDOMElem_.getOwnerDocument().createElementNS(
			"http://www.w3.org/2000/09/xmldsig#",
			IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "DigestValue");
		try {
			// A fresh element replaces any existing ds:DigestValue, so signing again leaves
			// exactly one value.
			digestValueElem.appendChild(transInstrDOMElem_.getOwnerDocument().createTextNode(
				new String(Utils.base64Encode(digestValue))));
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.05", e);
		}
		Element oldElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
		if (oldElem != null) {
			transInstrDOMElem_.replaceChild(digestValueElem, oldElem);
		}
		else {
			// Appended as last child, after Transforms and DigestMethod, as XMLDSig requires.
			transInstrDOMElem_.appendChild(digestValueElem);
		}
	}

	/**
	 * Computes the digest of the data referenced and transformed, and compares it with the
	 * content of the ds:DigestValue element.
	 *
	 * @return <code>true</code> if both are equal
	 * @exception ReferenceException if the digest cannot be computed
	 */
	public boolean verifyDigest() throws ReferenceException
	{
		return internalVerifyDigest();
	}

	/**
	 * @see #verifyDigest()
	 */
	protected boolean internalVerifyDigest() throws ReferenceException
	{
		byte[] digestValue = getDigest();
		// A missing ds:DigestValue gives false without running the transforms. getDigest runs
		// first, so an undecodable value throws before any transform is processed.
		// MessageDigest.isEqual compares whole arrays, so digests of different lengths are never
		// equal.
		return digestValue != null && MessageDigest.isEqual(digest(transforms_.size()), digestValue);
	}

	/**
	 * @return the digest contained in the ds:DigestValue element, or <code>null</code> if
	 *         there is no such element
	 * @exception ReferenceException if the content of ds:DigestValue cannot be decoded
	 */
	public byte[] getDigest() throws ReferenceException
	{
		Element digestValueElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
		if (digestValueElem == null) {
			return null;
		}
		try {
			// Surrounding whitespace is trimmed before decoding. Base64 text is ASCII, so the
			// platform default charset yields the same bytes.
			return Utils.base64Decode(DOMUtils.getCharacterData(digestValueElem).trim().getBytes());
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.06", e);
		}
	}

	/**
	 * @return the digest calculated from the referenced data, or <code>null</code> if undigested
	 */
	public byte[] getCalculatedDigest()
	{
		return calculatedDigest_;
	}

	/**
	 * Sets the calculated digest.
	 *
	 * @param digest the calculated digest
	 */
	public void setCalculatedDigest(byte[] digest)
	{
		calculatedDigest_ = digest;
	}

	/*
	 * Documentation see interface.
	 */
	public boolean refersToManifest()
	{
		// Exact string comparison of the Type attribute. A Reference without a Type refers to none
		// of these kinds.
		return "http://www.w3.org/2000/09/xmldsig#Manifest".equals(getType());
	}

	/*
	 * Documentation see interface.
	 */
	public boolean refersToObject()
	{
		return "http://www.w3.org/2000/09/xmldsig#Object".equals(getType());
	}

	/*
	 * Documentation see interface.
	 */
	public boolean refersToSignatureProperties()
	{
		return "http://www.w3.org/2000/09/xmldsig#SignatureProperties".equals(getType());
	}

	/*
	 * Documentation see interface.
	 */
	public boolean refersToSignatureProperty()
	{
		return "http://www.w3.org/2000/09/xmldsig#SignatureProperty".equals(getType());
	}

	/*
	 * Documentation see interface.
	 */
	public VerifierManifest dereferenceManifest() throws ReferenceException
	{
		Element manifestElem = dereference(refersToManifest(), "Manifest");
		try {
			return new Manifest(manifestElem, signatureHandler_);
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.09", e);
		}
	}

	/*
	 * Documentation see interface.
	 */
	public Object dereferenceObject() throws ReferenceException
	{
		Element objectElem = dereference(refersToObject(), "Object");
		return new Object(objectElem, objectElem.getOwnerDocument());
	}

	/*
	 * Documentation see interface.
	 */
	public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException
	{
		Element propertiesElem = dereference(refersToSignatureProperties(), "SignatureProperties");
		return new SignatureProperties(propertiesElem.getOwnerDocument(), propertiesElem);
	}

	/*
	 * Documentation see interface.
	 */
	public SignatureProperty dereferenceSignatureProperty() throws ReferenceException
	{
		Element propertyElem = dereference(refersToSignatureProperty(), "SignatureProperty");
		return new SignatureProperty(propertyElem, propertyElem.getOwnerDocument());
	}

	/**
	 * Processes the transforms up to the passed position, digests the result, which must be an
	 * octet stream (a node set at the end of all transforms is canonicalized), and keeps the
	 * digest as calculated digest.
	 */
	protected byte[] digest(int lastPlusOne) throws ReferenceException
	{
		// Reached when creating a signature before setDigestAlgorithm has been called.
		if (digestAlgorithm_ == null) {
			throw new ReferenceException("Reference.04");
		}
		try {
			// The cast requires the transforms to end in an octet stream. Any other result raises
			// a ClassCastException, which is wrapped below as Reference.05 like every other
			// failure.
			digestAlgorithm_.setInput((InputStream)internalProcessTransforms(lastPlusOne, true, true));
			// Overwritten on every call, including calls through processTransforms with fewer than
			// all transforms. The value therefore reflects the last digest computed, not
			// necessarily one over all transforms.
			calculatedDigest_ = Utils.readFromInputStream(digestAlgorithm_.digest());
			return calculatedDigest_;
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.05", e);
		}
	}

	/**
	 * Resolves the same-document URI of this Reference and returns the referenced element,
	 * which must be the XMLDSig element with the passed local name.
	 */
	protected Element dereference(boolean typeMatches, String localName) throws ReferenceException
	{
		java.lang.Object[] args = { localName };
		if (!typeMatches) {
			throw new ReferenceException("Reference.08", args);
		}
		Element elem = null;
		try {
			List nodeSet = new ArrayList();
			// The URI attribute is passed as the sole node of the context for resolving the
			// same-document URI.
			nodeSet.add(uriAttr_);
			NodeList nodes = uriResolverParameters_.internalRefResolver_.resolve(new URI(getURI()),
				transInstrDOMElem_.getOwnerDocument(), DOMUtils.listToNodeList(nodeSet));
			// the referenced element precedes its attributes and descendants in the node set
			for (int i = 0; elem == null && i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					elem = (Element)nodes.item(i);
				}
			}
		}
		catch (Exception e) {
			throw new ReferenceException("Reference.07", args, e);
		}
		// Rejects a resolved element of another kind, such as a URI pointing at a ds:Object when a
		// Manifest is expected.
		if (!DOMUtils.checkExpandedElementName(elem, "http://www.w3.org/2000/09/xmldsig#", localName)) {
			throw new ReferenceException("Reference.07", args);
		}
		return elem;
	}
}
