package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.DOMUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The SignatureProperty class represents a ds:SignatureProperty element: any content, a required
 * Target attribute naming the signature the property belongs to, and an optional Id attribute.
 */
public class SignatureProperty extends Container
{
	/**
	 * The Id attribute (optional), or <code>null</code>
	 */
	protected String id_;

	/**
	 * The Target attribute (required)
	 */
	protected String target_;

	/**
	 * A value of false indicates that this object has not yet been added to a
	 * ds:SignatureProperties element
	 */
	protected boolean addedToContainer_;

	/**
	 * Creates a new SignatureProperty from the passed ds:SignatureProperty element of a
	 * signature to be verified.
	 *
	 * @param signaturePropertyDOMElem the ds:SignatureProperty element
	 * @param owningDoc the DOM Document which will be owner of this Container's DOM Subtree
	 */
	protected SignatureProperty(Element signaturePropertyDOMElem, Document owningDoc)
	{
		super(signaturePropertyDOMElem, owningDoc);
		// Id and Target are read once. A missing attribute gives null.
		Attr idAttr = containerDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
			"Id");
		id_ = (idAttr == null) ? null : idAttr.getValue();
		Attr targetAttr = containerDOMElem_.getAttributeNodeNS(
			IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Target");
		target_ = (targetAttr == null) ? null : targetAttr.getValue();
		// A parsed property counts as added. Its setters are no-ops and addSignatureProperty
		// refuses it.
		addedToContainer_ = true;
	}

	/**
	 * Creates a new SignatureProperty holding the passed string.
	 *
	 * @param owningDoc the DOM Document which will be owner of this Container's DOM Subtree
	 * @param content the content
	 */
	protected SignatureProperty(Document owningDoc, String content)
	{
		super(owningDoc, "SignatureProperty", content);
		// A new property has no Target until setTarget is called, and addSignatureProperty rejects
		// it until then.
		addedToContainer_ = false;
	}

	/**
	 * Creates a new SignatureProperty holding the passed element.
	 *
	 * @param owningDoc the DOM Document which will be owner of this Container's DOM Subtree
	 * @param content the content
	 */
	protected SignatureProperty(Document owningDoc, Element content)
	{
		super(owningDoc, "SignatureProperty", content);
		addedToContainer_ = false;
	}

	/**
	 * Creates a new SignatureProperty holding the nodes of the passed fragment.
	 *
	 * @param owningDoc the DOM Document which will be owner of this Container's DOM Subtree
	 * @param content the content
	 */
	protected SignatureProperty(Document owningDoc, DocumentFragment content)
	{
		super(owningDoc, "SignatureProperty", content);
		addedToContainer_ = false;
	}

	/**
	 * @return the Id attribute, or <code>null</code>
	 */
	public String getId()
	{
		return id_;
	}

	/**
	 * Sets the Id attribute; <code>null</code> removes it. Has no effect once this property has
	 * been added to a ds:SignatureProperties element.
	 *
	 * @param id the Id value
	 */
	public void setId(String id)
	{
		if (addedToContainer_) {
			return;
		}
		id_ = id;
		// The cached id_ and the DOM attribute change together; null removes the attribute.
		DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
			"Id", id);
	}

	/**
	 * @return the Target attribute, the URI of the signature this property belongs to
	 */
	public String getTarget()
	{
		return target_;
	}

	/**
	 * Sets the Target attribute, the URI of the signature this property belongs to. Has no
	 * effect once this property has been added to a ds:SignatureProperties element.
	 *
	 * @param target the Target value
	 */
	public void setTarget(String target)
	{
		if (addedToContainer_) {
			return;
		}
		// getTarget returns this cached value, so the attribute should only be changed through
		// this method.
		target_ = target;
		DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
			"Target", target);
	}
}
