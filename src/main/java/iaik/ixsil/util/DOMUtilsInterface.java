/*
 * Defines the operations that the static DOMUtils facade forwards unchanged to an instance it
 * creates on first use and then reuses. DOMUtils builds that instance by reflection from the class
 * named by the init property "DOMUtils.ImplementingClass", so an implementation needs a public
 * no-argument constructor; if loading or instantiation fails, DOMUtils throws an
 * IXSILRuntimeException.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

public interface DOMUtilsInterface
{
	public Element schemaValidateSignatureElement(Element element, String schemaLocation,
	                                              String schemaNamespace)
		throws DOMUtilsException;
		
	public void replaceSignatureElement(Element element, Element objectElement)
		throws DOMUtilsException;
		
	public Document createDocumentFromScratch();
	
	public DocumentTraversal getDocumentTraversal(Document document);

	/**
	 * isValidating receives one of DOMUtils.VALIDATION_YES_ (0), VALIDATION_NO_ (1) or
	 * VALIDATION_DYNAMIC_ (2).
	 */
	public Document createDocumentFromXMLInstance(InputStream xmlInstance, URI baseURI,
	                                              int isValidating, String schemaNamespace,
	                                              String schemaLocation)
		throws DOMUtilsException;
	
	public Element getChildElementByTagNameNS(Element parent, String nsURI, String localName, 
	                                          int elementNumber);
	
	public String getCharacterData(Element element);
	
	public boolean checkExpandedElementName(Element element, String nsURI, String localName);
	
	public void setAttribute(Element element, String prefix, 
	                         String nsURI, String localName, String value);	
	                         
	/**
	 * InternalReferenceResolverImpl passes its comment-filtered ArrayLists of nodes here through
	 * DOMUtils and returns the resulting NodeList as the resolved reference.
	 */
	public NodeList listToNodeList(List list);
	
	public void registerID(Document document, Element element, String xmldsigid)
		throws DOMUtilsException;
		
	public void unregisterID(Document document, String xmldsigid)
		throws DOMUtilsException;
}
