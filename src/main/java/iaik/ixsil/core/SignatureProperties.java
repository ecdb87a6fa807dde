package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The SignatureProperties class represents a ds:SignatureProperties element, both for signature
 * creation and for signature verification.
 */
public class SignatureProperties implements SignerSignatureProperties, VerifierSignatureProperties
{
	/**
	 * The DOM Element representing the ds:SignatureProperties element
	 */
	protected Element signaturePropertiesDOMElem_;

	/**
	 * Set holding all ds:SignatureProperty elements of this object that have an id
	 */
	protected Set signaturePropertyElemsWithID_;

	/**
	 * The Id attribute (optional), or <code>null</code>
	 */
	protected String id_;

	/**
	 * A value of false indicates that this object has not yet been added to a container
	 */
	protected boolean addedToContainer_;

	/**
	 * The signature properties of this object
	 */
	protected List signatureProperties_;

	/**
	 * Creates a new SignatureProperties object.
	 *
	 * @param owningDoc the DOM Document which owns the ds:SignatureProperties element
	 * @param signaturePropertiesDOMElem the ds:SignatureProperties element of a signature to be
	 *        verified, or <code>null</code> for a new, empty ds:SignatureProperties element
	 */
	protected SignatureProperties(Document owningDoc, Element signaturePropertiesDOMElem)
	{
		signaturePropertyElemsWithID_ = new HashSet();
		signatureProperties_ = new ArrayList();

		// A new element is not yet part of a container, so Id and properties may still be changed.
		if (signaturePropertiesDOMElem == null) {
			signaturePropertiesDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureProperties");
			id_ = null;
			addedToContainer_ = false;
			return;
		}

		signaturePropertiesDOMElem_ = signaturePropertiesDOMElem;
		Attr idAttr = signaturePropertiesDOMElem_.getAttributeNodeNS(
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
		id_ = (idAttr == null) ? null : idAttr.getValue();
		// a parsed element is part of its document already and is not changed
		addedToContainer_ = true;
		Element propertyElem;
		// Children are looked up by 1-based position until none is left. Properties with an Id are
		// also tracked by their element.
		for (int i = 1; (propertyElem = DOMUtils.getChildElementByTagNameNS(signaturePropertiesDOMElem_,
			"http://www.w3.org/2000/09/xmldsig#", "SignatureProperty", i)) != null; i++) {
			// Properties built from parsed elements are marked as added, so their Id and Target
			// stay as parsed.
			SignatureProperty property = new SignatureProperty(propertyElem, owningDoc);
			if (property.getId() != null) {
				signaturePropertyElemsWithID_.add(propertyElem);
			}
			signatureProperties_.add(property);
		}
	}

	/*
	 * Documentation see interface.
	 */
	public SignatureProperty createSignatureProperty(String utf8EncodedContent)
	{
		return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), utf8EncodedContent);
	}

	/*
	 * Documentation see interface.
	 */
	public SignatureProperty createSignatureProperty(Element props)
	{
		return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), props);
	}

	/*
	 * Documentation see interface.
	 */
	public SignatureProperty createSignatureProperty(DocumentFragment fragment)
	{
		return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), fragment);
	}

	/**
	 * Adds the passed SignatureProperty, which must have a Target, as last child. Has no effect
	 * if this object has already been added to a container or the property has already been
	 * added.
	 *
	 * @param sigProperty the SignatureProperty
	 * @return the SignatureProperty if it was added, <code>null</code> otherwise
	 */
	public SignatureProperty addSignatureProperty(SignatureProperty sigProperty)
	{
		Utils.checkArgForNull(sigProperty, "sigProperty");
		// A property without Target is rejected by the same null check as a missing argument. Call
		// setTarget before adding.
		Utils.checkArgForNull(sigProperty.getTarget(), "target");
		// The flag keeps one property from being in two ds:SignatureProperties elements. A
		// property parsed from a document is always marked as added, so it can never be moved into
		// another one.
		if (addedToContainer_ || sigProperty.addedToContainer_) {
			return null;
		}
		if (sigProperty.getId() != null) {
			// The set holds DOM elements, not SignatureProperty objects, and only for properties
			// that have an Id at this point.
			signaturePropertyElemsWithID_.add(sigProperty.containerDOMElem_);
		}
		// After this, setId and setTarget of the property are no-ops, so the Id that decided its
		// entry in the set cannot change.
		sigProperty.addedToContainer_ = true;
		signaturePropertiesDOMElem_.appendChild(sigProperty.containerDOMElem_);
		signatureProperties_.add(sigProperty);
		return sigProperty;
	}

	/**
	 * Removes the passed SignatureProperty. Has no effect if this object has already been added
	 * to a container.
	 *
	 * @param sigProperty the SignatureProperty
	 * @return the SignatureProperty if it was removed, <code>null</code> otherwise
	 */
	public SignatureProperty removeSignatureProperty(SignatureProperty sigProperty)
	{
		Utils.checkArgForNull(sigProperty, "sigProperty");
		if (addedToContainer_ || !signatureProperties_.contains(sigProperty)) {
			return null;
		}
		signaturePropertyElemsWithID_.remove(sigProperty.containerDOMElem_);
		// Clearing the flag makes the property editable again and lets it be added anew.
		sigProperty.addedToContainer_ = false;
		signaturePropertiesDOMElem_.removeChild(sigProperty.containerDOMElem_);
		signatureProperties_.remove(sigProperty);
		return sigProperty;
	}

	/**
	 * @return the signature properties, or <code>null</code> if there are none
	 */
	public SignatureProperty[] getSignatureProperties()
	{
		// Returns null rather than an empty array when there are no properties.
		if (signatureProperties_.size() == 0) {
			return null;
		}
		return (SignatureProperty[])signatureProperties_.toArray(
			new SignatureProperty[signatureProperties_.size()]);
	}

	/*
	 * Documentation see interface.
	 */
	public String getId()
	{
		return id_;
	}

	/**
	 * Sets the Id attribute; <code>null</code> removes it. Has no effect if this object has
	 * already been added to a container.
	 *
	 * @param id the Id value
	 */
	public void setId(String id)
	{
		// Once this object is added, or if it was parsed, the Id is fixed.
		if (addedToContainer_) {
			return;
		}
		id_ = id;
		DOMUtils.setAttribute(signaturePropertiesDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"", "Id", id);
	}

	/**
	 * @return the ds:SignatureProperties element
	 */
	public Element toElement()
	{
		return signaturePropertiesDOMElem_;
	}
}
