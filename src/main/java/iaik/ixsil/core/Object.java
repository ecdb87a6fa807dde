package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The Object class represents a ds:Object element. It is used to hold
 * optional, API-specific data within the same XML signature document as a
 * ds:Signature element.
 */

public class Object extends Container {

	/**
	 * The Id attribute (optional)
	 */
	protected String id_;

	/**
	 * The MimeType attribute (optional)
	 */
	protected String mimeType_;

	/**
	 * The Encoding attribute (Optional)
	 */
	protected String encoding_;

	/**
	 * Set holding all elements in this object that have an id
	 */
	protected Set containedElemsWithID_;

	/**
	 * A value of false indicates that this object has not yet been added to a
	 * Signature element
	 */
	protected boolean addedToSignature_;

	/**
	 * Creates a new instance of the class Object from the passed DOM Element,
	 * containing a ds:Object Element
	 * 
	 * @param objectDOMElem
	 *            The Element representing this Object, containing a ds:Object
	 *            Element (or a derived Element type)
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 */
	protected Object(Element objectDOMElem, Document owningDoc) {
		super(objectDOMElem, owningDoc);
		this.containedElemsWithID_ = null;
		this.addedToSignature_ = false;
		// getAttributeNS returns an empty string, not null, for an absent attribute. Parsed
		// Objects therefore report "" where the other constructors leave null.
		this.id_ = objectDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Id");
		this.mimeType_ = objectDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"MimeType");
		this.encoding_ = objectDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
				"Encoding");
	}

	/**
	 * Creates a new Object instance from the passed string
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param content
	 *            String to be wrapped in an Object
	 */
	protected Object(Document owningDoc, String content) {
		super(owningDoc, "Object", content);
		this.containedElemsWithID_ = null;
		this.addedToSignature_ = false;
	}

	/**
	 * Creates a new Object instance having the passed DOM Element
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param objectContentElem
	 *            Element to be wrapped in the Object
	 */
	protected Object(Document owningDoc, Element objectContentElem) {
		super(owningDoc, "Object", objectContentElem);
		this.containedElemsWithID_ = null;
		this.addedToSignature_ = false;
	}

	/**
	 * Creates a new Object instance having the passed DOM Document Fragment
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param objectContentFragment
	 *            Elements (to be the new object's children) in a DOM Document
	 *            Fragment
	 */
	protected Object(Document owningDoc, DocumentFragment objectContentFragment) {
		super(owningDoc, "Object", objectContentFragment);
		this.containedElemsWithID_ = null;
		this.addedToSignature_ = false;
	}

	/**
	 * Creates a new Object instance from the passed SignatureProperties
	 * instance. The SignatureProperties instance's DOM Element will be the child
	 * of the new Object's DOM Element.
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param signatureProperties
	 *            SignatureProperties to be wrapped in a new Object
	 */
	protected Object(Document owningDoc, SignatureProperties signatureProperties) {
		// The properties element is appended to the new Object element, and is moved rather than
		// copied when it belongs to owningDoc.
		super(owningDoc, "Object",
				signatureProperties.signaturePropertiesDOMElem_);
		// Collects the ids inside the wrapped subtree, plus the wrapper's own element when it has
		// an Id, for later id lookup in the signature.
		this.containedElemsWithID_ = new HashSet();
		this.containedElemsWithID_.addAll(signatureProperties.signaturePropertyElemsWithID_);
		if (signatureProperties.id_ != null) {
			this.containedElemsWithID_.add(signatureProperties.signaturePropertiesDOMElem_);
		}
		this.addedToSignature_ = false;
		// Marks the source as wrapped, so it rejects further changes to its now-embedded DOM.
		signatureProperties.addedToContainer_ = true;
	}

	/**
	 * Creates a new Object instance from the passed Manifest instance. The
	 * Manifest instance's DOM Element will be the child of the new Object's DOM
	 * Element.
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param manifest
	 *            Manifest to be wrapped in a new Object
	 */
	protected Object(Document owningDoc, Manifest manifest) {
		// Same as the SignatureProperties constructor: the manifest element becomes a child, its
		// id-bearing references are collected, and the manifest is locked.
		super(owningDoc, "Object", manifest.manifestDOMElem_);
		this.containedElemsWithID_ = new HashSet();
		this.containedElemsWithID_.addAll(manifest.referenceElemsWithID_);
		if (manifest.idAttr_ != null) {
			this.containedElemsWithID_.add(manifest.manifestDOMElem_);
		}
		this.addedToSignature_ = false;
		manifest.addedToContainer_ = true;
	}

	/**
	 * Returns the Id attribute of this Object
	 * 
	 * @return the Id attribute of this Object
	 */
	public String getId() {
		return this.id_;
	}

	/**
	 * Sets this Object's Id attribute to a specific value. Has no effect if
	 * the object has already been added to a Signature element.
	 * 
	 * @param id
	 *            String representing an id value
	 */
	public void setId(String id) {
		// The Id is frozen once the Object is part of a Signature. MimeType and Encoding have no
		// such check.
		if (this.addedToSignature_) {
			return;
		}
		this.id_ = id;
		DOMUtils.setAttribute(this.containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"Id", id);
	}

	/**
	 * Returns the MimeType attribute of this Object
	 * 
	 * @return the MimeType attribute of this Object
	 */
	public String getMimeType() {
		return this.mimeType_;
	}

	/**
	 * Sets the MimeType attribute of this Object
	 * 
	 * @param mimeType
	 *            the new MimeType value
	 */
	public void setMimeType(String mimeType) {
		this.mimeType_ = mimeType;
		DOMUtils.setAttribute(this.containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"MimeType", mimeType);
	}

	/**
	 * Returns the Encoding attribute of this Object
	 * 
	 * @return the Encoding attribute of this Object
	 */
	public String getEncoding() {
		return this.encoding_;
	}

	/**
	 * Sets the Encoding attribute of this Object
	 * 
	 * @param encoding
	 *            the new Encoding value
	 */
	public void setEncoding(String encoding) {
		this.encoding_ = encoding;
		DOMUtils.setAttribute(this.containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
				"Encoding", encoding);
	}

}
