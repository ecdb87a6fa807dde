package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * The Manifest class represents a ds:Manifest element, both for signature
 * creation and for signature verification.
 */
class Manifest implements VerifierManifest, SignerManifest {
	/**
	 * The SignatureHandler object which created this Manifest instance
	 */
	protected SignatureHandler signatureHandler_;

	/**
	 * The DOM Element representing the ds:Manifest element
	 */
	protected Element manifestDOMElem_;

	/**
	 * The DOM Attribute object of the ds:Manifest Element's Id attribute
	 */
	protected Attr idAttr_;

	/**
	 * Set holding all ds:Reference elements of this Manifest object that have
	 * an id
	 */
	protected Set referenceElemsWithID_;

	/**
	 * A value of false indicates that this object has not yet been added to a
	 * container
	 */
	protected boolean addedToContainer_;

	/**
	 * The references of this Manifest.
	 */
	protected List references_;

	/**
	 * Type-safe parameter object to be passed to the URI resolver
	 */
	protected URIResolverParameters uriResolverParameters_;

	/**
	 * Creates a new instance of the class Manifest from the passed DOM Element
	 * containing a ds:Manifest Element
	 * 
	 * @param manifestDOMElem
	 *            The DOM Element representing the ds:Manifest Element of this
	 *            Manifest. May be in own document for signature creation or in
	 *            document to be verified
	 * @param signatureHandler
	 *            The SignatureHandler instance which creates this Manifest
	 *            instance
	 * @exception ManifestException
	 *                If the manifest element cannot be parsed
	 */
	protected Manifest(Element manifestDOMElem, SignatureHandler signatureHandler) throws ManifestException {
		Element refElem;
		TransformInstruction transInstr;
		int referenceElemPos;

		this.signatureHandler_ = signatureHandler;

		// useCase_ selects signature creation: the passed element is adopted as an empty manifest
		// with no Id, and references are added later through addReference. Otherwise the element
		// is parsed for verification.
		if (this.signatureHandler_.useCase_) {
			this.manifestDOMElem_ = manifestDOMElem;
			this.idAttr_ = null;
			this.references_ = new ArrayList();
			this.referenceElemsWithID_ = new HashSet();
			this.addedToContainer_ = false;
		}
		else {
			this.manifestDOMElem_ = manifestDOMElem;
			this.idAttr_ = this.manifestDOMElem_.getAttributeNodeNS(
					IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
			this.references_ = new ArrayList();

			// parse Manifest-specific elements (Reference)
			refElem = null;
			// Reference children are looked up by 1-based position, counting only ds:Reference
			// elements, and the loop ends at the first position that finds none.
			referenceElemPos = 1;
			java.lang.Object[] manifestParamsArray = null;
			try {
				do {
					refElem = DOMUtils.getChildElementByTagNameNS(this.manifestDOMElem_,
							"http://www.w3.org/2000/09/xmldsig#",
							"Reference", referenceElemPos);
					if (refElem != null) {
						transInstr = new Reference(refElem, this.signatureHandler_);
						// A parsed Reference with a null URI aborts parsing. The position array is
						// built but not passed to the exception.
						if (transInstr.getURI() == null) {
							manifestParamsArray = new java.lang.Object[] { new Integer(referenceElemPos) };
							throw new ManifestException("Manifest.01");
						}
						else {
							this.references_.add(transInstr);
						}
					}
					else if (referenceElemPos == 1) {
						throw new ManifestException("Manifest.02");
					}
					referenceElemPos++;
				} while (refElem != null);
			}
			catch (Exception e) {
				throw new ManifestException("Manifest.03", e);
			}
		}
	}

	/**
	 * Sets this Manifest's Id attribute to a specific value. Has no effect if
	 * the object has already been added to a container.
	 * 
	 * @param id
	 *            String representing an id value
	 */
	public void setId(String id) {
		// Once wrapped in a container, the DOM subtree is fixed, so Id changes are ignored
		// silently.
		if (this.addedToContainer_) {
			return;
		}
		DOMUtils.setAttribute(this.manifestDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"Id", id);
		// Keeps idAttr_ pointing at the live attribute node, so getId reflects the DOM. Passing
		// null clears the cached attribute.
		this.idAttr_ = (id == null) ? null : this.manifestDOMElem_.getAttributeNodeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
	}

	/**
	 * Returns the Id attribute of this Manifest
	 * 
	 * @return the Id attribute of this Manifest
	 */
	public String getId() {
		return (this.idAttr_ == null) ? null : this.idAttr_.getValue();
	}

	/**
	 * Returns this Manifest's Reference objects in an array of
	 * VerifierReference objects, or null if there are no such references
	 * 
	 * @return This Manifest's Reference objects
	 */
	public VerifierReference[] getVerifierReferences() {
		// Returns null rather than an empty array when there are no references; callers must check
		// for it.
		if (this.references_.size() == 0) {
			return null;
		}
		VerifierReference[] references = new VerifierReference[this.references_.size()];
		for (int i = 0; i < this.references_.size(); i++) {
			references[i] = (VerifierReference) (this.references_.get(i));
		}
		return references;
	}

	/**
	 * Returns this Manifest's Reference objects in an array of SignerReference
	 * objects
	 * 
	 * @return This Manifest's Reference objects
	 */
	public SignerReference[] getSignerReferences() {
		java.lang.Object[] referencesObjects = this.references_.toArray();
		if (referencesObjects == null) {
			return null;
		}
		// The array's runtime type is Reference[], so computeDigestValues can cast the result back
		// to Reference[] without a ClassCastException.
		SignerReference[] references = new Reference[referencesObjects.length];
		for (int i = 0; i < references.length; i++) {
			references[i] = (Reference) (referencesObjects[i]);
		}
		return references;
	}

	/**
	 * Creates a new Reference instance, appropriate for adding to this Manifest
	 * instance
	 * 
	 * @return The newly created Reference instance
	 */
	public SignerReference createReference() {
		try {
			// The element is created in the manifest's own document so that addReference can
			// append it without an import.
			Element refElem = this.manifestDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
							+ "Reference");
			return new Reference(refElem, this.signatureHandler_);
		}
		catch (IXSILException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}

	/**
	 * Adds the passed Reference instance to this Manifest. Has no effect if
	 * this Manifest has already been added to a container or the Reference has
	 * already been added.
	 * 
	 * @param signerReference
	 *            The Reference object to be added to this Manifest. You should
	 *            obtain the Reference object by calling the method
	 *            {@link SignerManifest#createReference createReference}
	 * @return the Reference if it was successfully added, null otherwise
	 * @exception ManifestException
	 *                If the URI attribute of the reference is null
	 */
	public SignerReference addReference(SignerReference signerReference) throws ManifestException {
		Utils.checkArgForNull(signerReference, "signerReference");
		Reference reference = (Reference) signerReference;
		// Nothing changes after this manifest has been wrapped, and a reference already placed in
		// some manifest cannot be added again. Both cases return null.
		if (this.addedToContainer_) {
			return null;
		}
		if (reference.addedToContainer_) {
			return null;
		}
		if (reference.getURI() == null) {
			throw new ManifestException("Manifest.04");
		}
		// References carrying an Id are tracked, so that a containing Object can later collect
		// every element with an id.
		if (reference.getId() != null) {
			this.referenceElemsWithID_.add(reference.transInstrDOMElem_);
		}
		reference.addedToContainer_ = true;

		this.manifestDOMElem_.appendChild(reference.transInstrDOMElem_);
		this.references_.add(reference);
		return reference;
	}

	/**
	 * Computes the digest values for all references of this Manifest. If any
	 * reference uses a same-document URI, the namespace declarations of the
	 * manifest element are distributed first.
	 * 
	 * @exception ManifestException
	 *                If one or more digest values could not be computed
	 */
	public void computeDigestValues() throws ManifestException {
		int referenceIndex = 0;
		try {
			Reference[] references = (Reference[]) (this.getSignerReferences());
			boolean addNSAttrs = false;
			for (referenceIndex = 0; referenceIndex < references.length; referenceIndex++) {
				String referenceElemURI = references[referenceIndex].getURI();
				URI uri = (referenceElemURI == null) ? null : new URI(referenceElemURI);
				// An empty URI or a fragment reference points into the same document, and only
				// then are namespace declarations needed.
				if (uri != null && (uri.isEmpty() || uri.isReference())) {
					addNSAttrs = true;
					break;
				}
			}
			// Distribution runs at most once per SignatureHandler and is stored on the handler. It
			// is withdrawn below: the manifest may not be part of the signature yet.
			if (addNSAttrs && this.signatureHandler_.addedNSDecls_ == null) {
				this.signatureHandler_.addedNSDecls_ = Transform.distributeNSDeclarations(
						this.manifestDOMElem_, true);
			}
			// Digests are computed in document order. The first failure stops the loop, and its
			// 1-based position is reported.
			for (referenceIndex = 0; referenceIndex < references.length; referenceIndex++) {
				if (IXSILInit.getPrintDebugLog()) {
					IXSILInit.getDebugLogPrintStream().print("----------- Compute digest value for ");
					IXSILInit.getDebugLogPrintStream().print(
							new DecimalFormat("000").format(referenceIndex + 1));
					IXSILInit.getDebugLogPrintStream().println(
							". Reference in Manifest: Start ---------");
				}
				references[referenceIndex].computeDigest();
				if (IXSILInit.getPrintDebugLog()) {
					IXSILInit.getDebugLogPrintStream().print("------------ Compute digest value for ");
					IXSILInit.getDebugLogPrintStream().print(
							new DecimalFormat("000").format(referenceIndex + 1));
					IXSILInit.getDebugLogPrintStream().println(
							". Reference in Manifest: End ----------");
				}
			}
			// so that sign() distributes anew once all elements have been added
			this.signatureHandler_.withdrawDistributedNSDeclarations();
		}
		catch (Exception e) {
			java.lang.Object[] manifestParamsArray = { new Integer(referenceIndex + 1) };
			throw new ManifestException("Manifest.05", manifestParamsArray, e);
		}
	}

	/**
	 * Removes the passed Reference instance from this Manifest. Has no effect
	 * if this Manifest has already been added to a container.
	 * 
	 * @param signerReference
	 *            The Reference object which is part of this Manifest and
	 *            should be removed from this Manifest
	 * @return The removed Reference if it had been a member of this Manifest and
	 *         was successfully removed, null otherwise
	 */
	public SignerReference removeReference(SignerReference signerReference) {
		Utils.checkArgForNull(signerReference, "signerReference");
		Reference reference = (Reference) signerReference;
		if (this.addedToContainer_) {
			return null;
		}
		if (!(this.references_.contains(reference))) {
			return null;
		}
		if (reference.getId() != null) {
			this.referenceElemsWithID_.remove(reference.transInstrDOMElem_);
		}
		// Clears the flag so the removed reference can be added to a manifest again.
		reference.addedToContainer_ = false;
		this.manifestDOMElem_.removeChild(reference.transInstrDOMElem_);
		this.references_.remove(reference);
		return reference;
	}

	/**
	 * Returns a copy of the DOM Element representing the ds:Manifest Element
	 * of this Manifest
	 * 
	 * @return a copy of the DOM Element representing the ds:Manifest Element
	 *         of this Manifest
	 */
	public Element toElement() {
		return (Element) (this.manifestDOMElem_.cloneNode(true));
	}
}
