package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILInit;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;

/**
 * This static class serves as the facade for the class implementing
 * the use case in the module "DOM-Utils".
 * The implementing class is loaded dynamically; its name is read from the
 * init property "DOMUtils.ImplementingClass".
 */
public class DOMUtils
{
	// Class constants.
	/** Validates, if the parsed document has to be validated by a provided schema. */
	public static final int VALIDATION_YES_ = 0;
	/** Validates, if the parsed document has to be not validated by a schema. */
	public static final int VALIDATION_NO_ = 1;
	/** Validates, if the parser itself has to determine if the document must be validated. */
	public static final int VALIDATION_DYNAMIC_ = 2;
	/** The implementing class. Has to be of type {@link DOMUtilsInterface}.*/
	protected static DOMUtilsInterface implementation = null;
	
	/**
	 * Schemaevaluates the provided {@link org.w3c.dom.Element Element} against the 
	 * XML Digital Signature Schema and tries to retrieve
	 * all relevant information about that element.
	 * @param element the {@link org.w3c.dom.Element ds:Signature Element}, which should
	 *        be schemavalidated
	 * @param schemaLocation The location where the schema is located. The format of this
	 * 		  parameter has to be (schemaLocation_from_W3C_spec, URL_of_schema).
	 * 		  <b>Can be null.</b> 
	 * @param schemaNamespace The namespace URI of the provided schema.
	 * 		<b>Can be null.</b>
	 * @return an {@link org.w3c.dom.Element Element}, which holds
	 * the information about the schema validity of the passed <tt>element</tt>.
	 * @exception DOMUtilsException
	 */
	public static Element schemaValidateSignatureElement(Element element, String schemaLocation,
	                                                     String schemaNamespace)
		throws DOMUtilsException
	{
		// The implementation is loaded on the first call of any facade method and reused
		// afterwards. A failed load leaves it null, so the next call tries again.
		if(implementation == null)
			instantiateImplClass();
			
		// A DOMUtilsException can only come from the implementation. A failure to load the
		// implementation is thrown as the unchecked IXSILRuntimeException, even from methods that
		// declare DOMUtilsException.
		return implementation.schemaValidateSignatureElement(element, schemaLocation, 
		                                                     schemaNamespace);
	}
	
	/**
	 * This methods takes the provided <tt>element</tt> and replaces the corresponding
	 * indicators in the provided <tt>objectElement</tt>.
	 * @param element the element, which should be checked.
	 * @param objectElement the {@link org.w3c.dom.Element dsig:Object Element}, which
	 *        contains the information, which parts of the element should be checked.
	 * @exception DOMUtilsException
	 */
	public static void replaceSignatureElement(Element element, Element objectElement)
		throws DOMUtilsException
	{
		if(implementation == null)
			instantiateImplClass();
			
		implementation.replaceSignatureElement(element, objectElement);
	}
	/**
	 * This method prepares the generation of a DOM-all other DOM objects are generated from.
	 * @param xmlInstance The instance from which the DOM should be initialized (depending
	 * 		  on implementing class a parsed document).
	 * @param baseURI The URI, which should become the baseURI of the instance.
	 * @param isValidating Determines, if the instance has to be validated or not.
	 *        This value must be one of VALIDATION_YES_, VALIDATION_NO_ or VALIDATION_DYNAMIC_.
	 *        If VALIDATION_DYNAMIC_ is set the parser 
	 *        itself has to determine, if the parsed document has to be validated or not.
	 * @param schemaNamespace The namespace(s) of provided schema(s) to use when validating the <tt>xmlInstance</tt>.
	 * 		<b>Can be null.</b>
	 * @param schemaLocation The location(s) where the schema(s) is/are located.
	 * 		  <b>Can be null.</b> 
	 * @return the DOM representation of the XML document received.
	 * @exception DOMUtilsException
	 */
	public static Document createDocumentFromXMLInstance(InputStream xmlInstance, URI baseURI,
	                                                     int isValidating, String schemaNamespace,
	                                                     String schemaLocation)
		throws DOMUtilsException
	{
		if(implementation == null)
			instantiateImplClass();
			
		// isValidating is passed on unchecked; the facade does not test it against the VALIDATION_
		// constants.
		return implementation.createDocumentFromXMLInstance(xmlInstance, baseURI, isValidating, 
		                                                    schemaNamespace, schemaLocation);	
	}
	
	
	/**
	 * This method creates a "empty" DOM-Document, which could later be filled
	 * with nodes.
	 * @return a new DOM-Document.
	 */
	public static Document createDocumentFromScratch()
	{
		if(implementation == null)
			instantiateImplClass();
			
		return implementation.createDocumentFromScratch();
	}
	
	
	/**
	 * This method return the document traversal of the provided document.
	 * @param document the document, from which the traversal should be retrieved.
	 * @return a DocumentTraversal, which refers to <tt>document</tt>.
	 */
	public static DocumentTraversal getDocumentTraversal(Document document)
	{
		if(implementation == null)
			instantiateImplClass();
			
		return implementation.getDocumentTraversal(document);
	
	}
	
	
	/**
	 * This method retrieves the nth child element according to given qname from
	 * the provided <tt>parent</tt>.
	 * @param parent the element in which the look up should take place.
	 * @param nsURI the namespace of the element which should be retrieved.
	 * @param localName the local name of the element which should be retrieved.
	 * @param elementNumber the number of the child.
	 * @return the element
	 */
	public static Element getChildElementByTagNameNS(Element parent, String nsURI, String localName, 
	                                                 int elementNumber)
	{
		if(implementation == null)
			instantiateImplClass();
			
		return implementation.getChildElementByTagNameNS(parent, nsURI, localName, elementNumber);
	
	}
	
	/**
	 * This method returns the character data of the provided element.
	 * @param element the element from which the character data should be retrieved.
	 * @return the character data as string.
	 */
	public static String getCharacterData(Element element)
	{
		if(implementation == null)
			instantiateImplClass();
			
		return implementation.getCharacterData(element);
	}
	
	/**
	 * This method checks, if the expanded element name, i.e. namespace and local name, of
	 * <tt>element</tt> equals <tt>nsURI</tt> and <tt>localName</tt>.
	 */
	public static boolean checkExpandedElementName(Element element, String nsURI, String localName)
	{
		if(implementation == null)
			instantiateImplClass();
			
		return implementation.checkExpandedElementName(element, nsURI, localName);
	
	}
	
	/**
	 * This method sets the <tt>value</tt> of the attribute qualified name <tt>prefix:name</tt>, which is
	 * within the namespace <tt>nsURI</tt> to <tt>element</tt>. 
	 */
	public static void setAttribute(Element element, String prefix, 
	                                String nsURI, String localName, String value)
	{
		if(implementation == null)
			instantiateImplClass();
			
		implementation.setAttribute(element, prefix, nsURI, localName, value);
	
	}
	
	/**
	 * This method takes a list containing DOM objects and creates a NodeList out of it.
	 * @param list a list of nodes.
	 * @return a NodeList containing all objects from list in the same order.
	 */
	public static NodeList listToNodeList(List list)
	{		
		if(implementation == null)
			instantiateImplClass();

		return implementation.listToNodeList(list);
	}
	
	/**
	 * Delegates registration of xmldsigid as an ID of element within document.
	 * unregisterID(document, xmldsigid) undoes it.
	 */
	public static void registerID(Document document, Element element, String xmldsigid)
		throws DOMUtilsException
	{		
		if(implementation == null)
			instantiateImplClass();
	
		implementation.registerID(document, element, xmldsigid);

	}
	
	
	public static void unregisterID(Document document, String xmldsigid)
		throws DOMUtilsException
	{		
		if(implementation == null)
			instantiateImplClass();
	
		implementation.unregisterID(document, xmldsigid);
	}
	
	/**
	 * Our scheme allows to instantiate the implementing class dynamically.
	 * In this method the class name ist placed only once.
	 */
	protected static void instantiateImplClass()
	{
		// Declared outside the try so that the error message can name the class. It is still null
		// if the property lookup itself threw.
		String implClassName = null;
		
		try
		{
			implClassName = IXSILInit.getInitProperty("DOMUtils.ImplementingClass");
			// The class needs a constructor that Class.newInstance can call without arguments, and
			// it must implement DOMUtilsInterface. Any exception from the lookup, loading,
			// instantiation or cast is caught below.
			implementation = (DOMUtilsInterface)Class.forName(implClassName).newInstance();
		}
		catch(Exception exc)
		{
			Object[] exceptionArgs = {implClassName};
			// The implementation field is left as it was, so a broken configuration fails again on
			// every call instead of being cached.
			throw new IXSILRuntimeException("IXSILRuntime.02", exceptionArgs, exc);
		}		
	}	
}
