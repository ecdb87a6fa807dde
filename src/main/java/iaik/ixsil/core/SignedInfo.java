package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The SignedInfo class represents a ds:SignedInfo element, both for signature creation and for
 * signature verification. Its children are kept in the order XMLDSig requires:
 * CanonicalizationMethod, SignatureMethod, Reference+.
 */
class SignedInfo implements SignerSignedInfo, VerifierSignedInfo
{
	/**
	 * The SignatureHandler object which created this SignedInfo instance
	 */
	protected SignatureHandler signatureHandler_;

	/**
	 * The DOM Element representing the ds:SignedInfo element
	 */
	protected Element signedInfoDOMElem_;

	/**
	 * The DOM Attribute object of the ds:SignedInfo Element's Id attribute
	 */
	protected Attr idAttr_;

	/**
	 * The references of this SignedInfo
	 */
	protected List references_;

	/**
	 * The canonicalization algorithm (ds:CanonicalizationMethod)
	 */
	protected CanonicalizationAlgorithm canonicalizationAlgorithm_;

	/**
	 * The signature algorithm (ds:SignatureMethod)
	 */
	protected SignatureAlgorithm signatureAlgorithm_;

	/**
	 * The raw data at the input of the canonicalization algorithm, if set
	 */
	protected InputStream rawData_;

	/**
	 * Creates a new SignedInfo from the passed DOM element.
	 *
	 * @param signedInfoDOMElem an empty ds:SignedInfo element for signature creation, or the
	 *        ds:SignedInfo element of the signature to be verified
	 * @param signatureHandler the SignatureHandler which creates this SignedInfo
	 * @exception SignedInfoException if the ds:SignedInfo element cannot be parsed
	 */
	protected SignedInfo(Element signedInfoDOMElem, SignatureHandler signatureHandler)
		throws SignedInfoException
	{
		signatureHandler_ = signatureHandler;
		signedInfoDOMElem_ = signedInfoDOMElem;
		references_ = new ArrayList();

		// When creating a signature the element is empty. Id and both algorithms stay null until
		// their setters are called.
		if (signatureHandler_.useCase_) {
			idAttr_ = null;
			canonicalizationAlgorithm_ = null;
			signatureAlgorithm_ = null;
			return;
		}

		idAttr_ = signedInfoDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"Id");
		try {
			Element c14nElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 1);
			Element sigMethodElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 1);
			// Both methods are required before any Reference is parsed.
			if (c14nElem == null || sigMethodElem == null) {
				throw new SignedInfoException("SignedInfo.03");
			}
			AlgorithmFactory algorithmFactory = AlgorithmFactory.createFactory();
			canonicalizationAlgorithm_ = algorithmFactory.createCanonicalizationAlgorithm(
				new URI(c14nElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm")));
			canonicalizationAlgorithm_.setParameters(c14nElem);
			signatureAlgorithm_ = algorithmFactory.createSignatureAlgorithm(
				new URI(sigMethodElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm")));
			signatureAlgorithm_.setParameters(sigMethodElem);

			// Reference children are looked up by 1-based position until none is left.
			Element refElem;
			for (int i = 1; (refElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#", "Reference", i)) != null; i++) {
				references_.add(new Reference(refElem, signatureHandler_));
			}
			// XMLDSig requires at least one ds:Reference; an empty SignedInfo fails verification
			// setup here.
			if (references_.size() == 0) {
				throw new SignedInfoException("SignedInfo.04");
			}
		}
		catch (Exception e) {
			// SignedInfoExceptions thrown above keep their own codes (03, 04) instead of being
			// wrapped as SignedInfo.05. Failures of a Reference, including
			// TransformInstructionException, become SignedInfo.05.
			if (e instanceof SignedInfoException) {
				throw (SignedInfoException)e;
			}
			throw new SignedInfoException("SignedInfo.05", e);
		}
	}

	/**
	 * Sets this SignedInfo's Id attribute; <code>null</code> removes it.
	 *
	 * @param id the Id value
	 */
	public void setId(String id)
	{
		DOMUtils.setAttribute(signedInfoDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
			"Id", id);
		// The attribute node is read back after setting, so getId reflects the DOM; null clears
		// it.
		idAttr_ = (id == null) ? null : signedInfoDOMElem_.getAttributeNodeNS(
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
	}

	/**
	 * @return the Id attribute of this SignedInfo, or <code>null</code>
	 */
	public String getId()
	{
		return (idAttr_ == null) ? null : idAttr_.getValue();
	}

	/**
	 * Creates a new Reference in the document of this SignedInfo; it must be added with
	 * {@link #addReference(SignerReference)}.
	 *
	 * @return the new Reference
	 * @exception SignedInfoException if the Reference cannot be created
	 */
	public SignerReference createReference() throws SignedInfoException
	{
		try {
			Element refElem = signedInfoDOMElem_.getOwnerDocument().createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference");
			// The new Reference is in creation mode. It is not part of the DOM until addReference.
			return new Reference(refElem, signatureHandler_);
		}
		catch (Exception e) {
			throw new SignedInfoException("SignedInfo.01", e);
		}
	}

	/**
	 * Adds the passed Reference as last ds:Reference of this SignedInfo.
	 *
	 * @param signerReference the Reference, created by {@link #createReference()}
	 * @return the Reference, or <code>null</code> if it has already been added to a container
	 */
	public SignerReference addReference(SignerReference signerReference)
	{
		Utils.checkArgForNull(signerReference, "signerReference");
		// Only Reference instances of this package are accepted. Another SignerReference
		// implementation fails with a ClassCastException.
		Reference reference = (Reference)signerReference;
		// A Reference that is already added, to this or any other SignedInfo, is not added twice.
		if (reference.addedToContainer_) {
			return null;
		}
		reference.addedToContainer_ = true;
		// CanonicalizationMethod and SignatureMethod are always placed before the first
		// Reference, so appending keeps the XMLDSig order.
		signedInfoDOMElem_.appendChild(reference.transInstrDOMElem_);
		references_.add(reference);
		return reference;
	}

	/**
	 * Removes the passed Reference from this SignedInfo.
	 *
	 * @param signerReference the Reference to be removed
	 * @return the removed Reference, or <code>null</code> if it is not part of this SignedInfo
	 */
	public SignerReference removeReference(SignerReference signerReference)
	{
		Utils.checkArgForNull(signerReference, "signerReference");
		Reference reference = (Reference)signerReference;
		// A Reference of another SignedInfo, or one already removed, is left untouched.
		if (!references_.contains(reference)) {
			return null;
		}
		reference.addedToContainer_ = false;
		signedInfoDOMElem_.removeChild(reference.transInstrDOMElem_);
		references_.remove(reference);
		return reference;
	}

	/**
	 * @return the references of this SignedInfo; an empty array if there are none. The array's
	 *         runtime type is <code>Reference[]</code>.
	 */
	public SignerReference[] getSignerReferences()
	{
		// The array is created as Reference[], so callers may cast it back to Reference[].
		return (Reference[])references_.toArray(new Reference[references_.size()]);
	}

	/**
	 * @return the references of this SignedInfo
	 */
	public VerifierReference[] getVerifierReferences()
	{
		return (Reference[])references_.toArray(new Reference[references_.size()]);
	}

	/**
	 * Sets the signature algorithm and places its ds:SignatureMethod element after the
	 * ds:CanonicalizationMethod element.
	 *
	 * @param sigAlg the signature algorithm
	 * @exception SignedInfoException if the ds:SignatureMethod element cannot be created
	 */
	public void setSignatureAlgorithm(SignatureAlgorithm sigAlg) throws SignedInfoException
	{
		Utils.checkArgForNull(sigAlg, "sigAlg");
		Element sigMethodElem;
		try {
			sigMethodElem = sigAlg.toElement(signedInfoDOMElem_.getOwnerDocument());
		}
		catch (Exception e) {
			throw new SignedInfoException("SignedInfo.02", e);
		}
		Element oldElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", 1);
		if (oldElem != null) {
			signedInfoDOMElem_.replaceChild(sigMethodElem, oldElem);
		}
		else {
			// the first Reference, if any, follows the SignatureMethod
			signedInfoDOMElem_.insertBefore(sigMethodElem, DOMUtils.getChildElementByTagNameNS(
				signedInfoDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Reference", 1));
		}
		signatureAlgorithm_ = sigAlg;
	}

	/**
	 * @return the signature algorithm; the same instance on every call
	 */
	public SignatureAlgorithm getSignatureAlgorithm()
	{
		return signatureAlgorithm_;
	}

	/**
	 * Sets the canonicalization algorithm and places its ds:CanonicalizationMethod element as
	 * first child of ds:SignedInfo.
	 *
	 * @param canonAlg the canonicalization algorithm
	 * @exception SignedInfoException if the ds:CanonicalizationMethod element cannot be created
	 */
	public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonAlg)
		throws SignedInfoException
	{
		Utils.checkArgForNull(canonAlg, "canonAlg");
		Element c14nElem;
		try {
			c14nElem = canonAlg.toElement(signedInfoDOMElem_.getOwnerDocument());
		}
		catch (Exception e) {
			throw new SignedInfoException("SignedInfo.02", e);
		}
		Element oldElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", 1);
		if (oldElem != null) {
			signedInfoDOMElem_.replaceChild(c14nElem, oldElem);
		}
		else {
			// On an empty ds:SignedInfo, DOM insertBefore with a null reference node appends.
			// Either way the element ends up first.
			signedInfoDOMElem_.insertBefore(c14nElem, signedInfoDOMElem_.getFirstChild());
		}
		canonicalizationAlgorithm_ = canonAlg;
	}

	/**
	 * @return the canonicalization algorithm
	 */
	public CanonicalizationAlgorithm getCanonicalizationAlgorithm()
	{
		return canonicalizationAlgorithm_;
	}

	/**
	 * Sets the raw data of the ds:SignedInfo element.
	 *
	 * @param rawData the raw data at the input of the canonicalization algorithm
	 */
	public void setRawData(InputStream rawData)
	{
		// The stream is only stored here, not read.
		rawData_ = rawData;
	}
}
