package iaik.ixsil.core;

import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * The Container class is the parent class of container elements such as
 * Object, which are used to encapsulate optional API-specific data within an
 * XML signature.
 */
public abstract class Container {
	/**
	 * The DOM element that contains this container xml element subtree
	 */
	protected Element containerDOMElem_;

	/**
	 * Creates a new instance of the class Container from the passed DOM Element
	 * 
	 * @param containerDOMElem
	 *            The DOM Element representing this container
	 * @param owningDoc
	 *            The DOM Document which will own this Container's DOM Subtree
	 */
	protected Container(Element containerDOMElem, Document owningDoc) {
		Utils.checkArgForNull(containerDOMElem, "containerDOMElem");
		Utils.checkArgForNull(owningDoc, "owningDoc");

		// A DOM node belongs to exactly one document, so an element from a different document is
		// deep-copied into owningDoc. The caller's original element is then left untouched and not
		// wrapped.
		if (containerDOMElem.getOwnerDocument() != owningDoc) {
			this.containerDOMElem_ = (Element) owningDoc.importNode(containerDOMElem, true);
		}
		else {
			// Same document, so the passed element is wrapped as is, and later DOM changes made
			// through this container show up in the caller's tree.
			this.containerDOMElem_ = containerDOMElem;
		}
	}

	/**
	 * Creates a new instance of the class Container from the passed string,
	 * having the passed owning document and the passed element tag name
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param elementTagName
	 *            The name (without namespace prefix) for the new container
	 *            element
	 * @param content
	 *            String to be wrapped in the Container implementation
	 */
	protected Container(Document owningDoc, String elementTagName, String content) {
		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		// Rejects an empty tag name, which would otherwise produce an element name made of the
		// configured prefix alone.
		Utils.checkArgForCondition("elementTagName", (elementTagName.length() == 0));
		Utils.checkArgForNull(content, "content");

		// The element is created in the XML Signature namespace, and its qualified name is the
		// configured prefix with the tag appended. The prefix setting must therefore carry its own
		// trailing colon, or be empty when no prefix is wanted.
		this.containerDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
		this.containerDOMElem_.appendChild(owningDoc.createTextNode(content));
	}

	/**
	 * Creates a new instance of the class Container containing the passed
	 * document fragment
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param elementTagName
	 *            The name (without namespace prefix) for the new container
	 *            element
	 * @param content
	 *            A Document Fragment containing the content
	 */
	protected Container(Document owningDoc, String elementTagName, DocumentFragment content) {
		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		Utils.checkArgForCondition("elementTagName", (elementTagName.length() == 0));
		Utils.checkArgForNull(content, "content");

		this.containerDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
		// A fragment from a different document is deep-imported, so the source fragment keeps its
		// children. A fragment from owningDoc is appended directly, which moves its children into
		// the new element and leaves the fragment empty.
		if (content.getOwnerDocument() != owningDoc) {
			this.containerDOMElem_.appendChild(owningDoc.importNode(content, true));
		}
		else {
			this.containerDOMElem_.appendChild(content);
		}
	}

	/**
	 * Creates a new instance of the class Container wrapping the passed DOM
	 * Element.
	 * 
	 * @param owningDoc
	 *            The DOM Document which will be owner of this Container's DOM
	 *            Subtree
	 * @param elementTagName
	 *            The name (without namespace prefix) for the new container
	 *            element
	 * @param content
	 *            The DOM Element to be wrapped in the Container
	 *            implementation
	 */
	protected Container(Document owningDoc, String elementTagName, Element content) {
		Utils.checkArgForNull(owningDoc, "owningDoc");
		Utils.checkArgForNull(elementTagName, "elementTagName");
		Utils.checkArgForCondition("elementTagName", (elementTagName.length() == 0));
		Utils.checkArgForNull(content, "content");

		this.containerDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + elementTagName);
		// Same ownership rule as for fragments: foreign elements are copied, and same-document
		// elements are moved under the new container element, out of their previous parent.
		if (content.getOwnerDocument() != owningDoc) {
			this.containerDOMElem_.appendChild(owningDoc.importNode(content, true));
		}
		else {
			this.containerDOMElem_.appendChild(content);
		}
	}

	/**
	 * Returns the xml data represented by this Container instance as a DOM
	 * Element node.
	 * 
	 * @return a new Element node representing this Container's Element encoding
	 */
	public Element toElement() {
		// Deep clone, so a caller that edits the returned element never changes this container's
		// subtree.
		return (Element) (containerDOMElem_.cloneNode(true));
	}
}
