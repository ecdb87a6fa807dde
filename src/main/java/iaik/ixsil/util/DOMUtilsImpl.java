package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implementation of {@link DOMUtilsInterface} on the JDK's built-in DOM and schema validator (JAXP).
 * <p>
 * Schema validation always uses the XML-Signature schema shipped as the class path resource
 * <tt>/xmldsig-core-schema.xsd</tt>. Validation registers every attribute of type <tt>xs:ID</tt>
 * with its document, so it is found by <tt>Document.getElementById</tt> and by XPath's
 * <tt>id()</tt> function.
 */
public class DOMUtilsImpl implements DOMUtilsInterface
{
	/** Class path resource holding the XML-Signature schema. */
	protected static final String XMLDSIG_SCHEMA_ = "/xmldsig-core-schema.xsd";

	/** The compiled XML-Signature schema, built on first use (a Schema is thread-safe). */
	protected static Schema signatureSchema_ = null;

	/**
	 * Validates <tt>element</tt> (a ds:Signature) against the XML-Signature schema. The element is
	 * validated in place: afterwards its Id attributes are registered as IDs, and it is returned
	 * itself, so that {@link #replaceSignatureElement} leaves the tree unchanged.
	 * The shipped schema is always used; <tt>schemaLocation</tt> and <tt>schemaNamespace</tt>
	 * are not read (Verifier passes its mimeType and resourceBaseDir here).
	 */
	public Element schemaValidateSignatureElement(Element element, String schemaLocation,
	                                              String schemaNamespace)
		throws DOMUtilsException
	{
		// Compiled without extra locations, so this schema holds only the shipped XML-Signature
		// schema.
		if(signatureSchema_ == null)
			signatureSchema_ = newSchema(null);

		try
		{
			// A DOMResult on the source node itself makes the validator augment the node in place,
			// which registers the attributes of type ID.
			signatureSchema_.newValidator().validate(new DOMSource(element), new DOMResult(element));
		}
		catch(Exception exc)
		{
			// Any failure, a validity error included, is reported with the element's tag name as
			// argument.
			Object[] exceptionArgs = {element.getTagName()};
			throw new DOMUtilsException("DOMUtils.03", exceptionArgs, exc);
		}
		return element;
	}

	public void replaceSignatureElement(Element element, Element objectElement)
		throws DOMUtilsException
	{
		// Identity comparison: for the element returned by schemaValidateSignatureElement nothing
		// moves. Otherwise element must have a parent, in which objectElement takes its place.
		if(element != objectElement)
			element.getParentNode().replaceChild(objectElement, element);
	}

	public Document createDocumentFromScratch()
	{
		try
		{
			return newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		}
		catch(Exception exc)
		{
			// should never occur: the built-in factory is not configured beyond namespace awareness
			throw new IXSILRuntimeException("IXSILRuntime.01", exc);
		}
	}

	/**
	 * Every document the library handles comes from the JDK's DOM (parsed or created here, or
	 * handed in by the application), whose documents implement DocumentTraversal.
	 */
	public DocumentTraversal getDocumentTraversal(Document document)
	{
		return (DocumentTraversal)document;
	}

	/**
	 * Parses <tt>xmlInstance</tt> namespace-aware. With {@link DOMUtils#VALIDATION_YES_}, and with
	 * {@link DOMUtils#VALIDATION_DYNAMIC_} when schemas are named, the document is validated
	 * against the XML-Signature schema plus the schemas in <tt>schemaLocation</tt>, a whitespace
	 * separated list of URLs or file paths; each schema declares its own target namespace, so
	 * <tt>schemaNamespace</tt> (the list of those namespaces) is not needed. Attributes of type ID
	 * are then registered with the document.
	 */
	public Document createDocumentFromXMLInstance(InputStream xmlInstance, URI baseURI,
	                                              int isValidating, String schemaNamespace,
	                                              String schemaLocation)
		throws DOMUtilsException
	{
		DocumentBuilderFactory factory = newDocumentBuilderFactory();
		// VALIDATION_DYNAMIC_ with a null or blank list parses without a schema. Each validating
		// call compiles a new schema.
		if(isValidating == DOMUtils.VALIDATION_YES_ ||
		   (isValidating == DOMUtils.VALIDATION_DYNAMIC_ && schemaLocation != null &&
		    schemaLocation.trim().length() > 0))
			factory.setSchema(newSchema(schemaLocation));

		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The default handler only reports validity errors; they must end the parse.
			builder.setErrorHandler(new DefaultHandler()
			{
				public void error(SAXParseException exc) throws SAXException
				{
					throw exc;
				}
			});
			InputSource source = new InputSource(xmlInstance);
			// Without a system id, relative references inside the document cannot be resolved.
			if(baseURI != null)
				source.setSystemId(baseURI.toString());
			return builder.parse(source);
		}
		catch(Exception exc)
		{
			// Validity errors reach here through the handler above, so they are wrapped like
			// well-formedness errors.
			throw new DOMUtilsException("DOMUtils.01", exc);
		}
	}

	public Element getChildElementByTagNameNS(Element parent, String nsURI, String localName,
	                                          int elementNumber)
	{
		// elementNumber counts from 1 among matching children only, because && stops before
		// ++count for others. So 2 gives the second match even with other elements between, and 0
		// or less gives null.
		int count = 0;
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.ELEMENT_NODE &&
			   checkExpandedElementName((Element)child, nsURI, localName) &&
			   ++count == elementNumber)
				return (Element)child;
		}
		return null;
	}

	public String getCharacterData(Element element)
	{
		String text = element.getTextContent();
		return (text == null) ? "" : text;
	}

	/** A null or empty namespace URI both stand for "no namespace". */
	public boolean checkExpandedElementName(Element element, String nsURI, String localName)
	{
		if(element == null)
			return false;
		String elementNS = element.getNamespaceURI();
		// getNamespaceURI is null for no namespace; mapping both sides to "" makes null and ""
		// equal.
		if(elementNS == null)
			elementNS = "";
		if(nsURI == null)
			nsURI = "";
		// An element created without namespace support has a null local name and never matches.
		return elementNS.equals(nsURI) && localName != null &&
		       localName.equals(element.getLocalName());
	}

	/**
	 * A null or empty <tt>nsURI</tt> sets an attribute in no namespace (found with
	 * <tt>getAttributeNodeNS(null, localName)</tt>), a null or empty <tt>prefix</tt> sets it
	 * unprefixed. A null <tt>value</tt> removes the attribute.
	 */
	public void setAttribute(Element element, String prefix,
	                         String nsURI, String localName, String value)
	{
		if(nsURI != null && nsURI.length() == 0)
			nsURI = null;

		if(value == null)
			element.removeAttributeNS(nsURI, localName);
		else if(nsURI == null || prefix == null || prefix.length() == 0)
			element.setAttributeNS(nsURI, localName, value);
		else
			element.setAttributeNS(nsURI, prefix + ":" + localName, value);
	}

	public NodeList listToNodeList(List list)
	{
		// Copied, so later changes to list do not show in the returned NodeList. An index out of
		// range gives null, as the NodeList contract requires.
		final List nodes = new ArrayList(list);
		return new NodeList()
		{
			public Node item(int index)
			{
				return (index < 0 || index >= nodes.size()) ? null : (Node)nodes.get(index);
			}

			public int getLength()
			{
				return nodes.size();
			}
		};
	}

	/**
	 * Marks the attribute of <tt>element</tt> whose value is <tt>xmldsigid</tt> as an ID. The
	 * element may still be outside the document tree; it is found once it is inserted.
	 */
	public void registerID(Document document, Element element, String xmldsigid)
		throws DOMUtilsException
	{
		// Only the first attribute in map order that holds the value is marked. Namespace
		// declarations are skipped, so an xmlns value equal to the id is never marked.
		NamedNodeMap attrs = element.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr)attrs.item(i);
			if(attr.getValue().equals(xmldsigid) &&
			   !"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
			{
				element.setIdAttributeNode(attr, true);
				return;
			}
		}
		// No attribute holds the value, so the tag name and id go into the message.
		Object[] exceptionArgs = {element.getTagName(), xmldsigid};
		throw new DOMUtilsException("DOMUtils.04", exceptionArgs);
	}

	/** An id that no element in the document tree carries is ignored. */
	public void unregisterID(Document document, String xmldsigid)
		throws DOMUtilsException
	{
		Element element = document.getElementById(xmldsigid);
		if(element == null)
			return;
		NamedNodeMap attrs = element.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr)attrs.item(i);
			// Every ID attribute with the value is cleared, not only the first.
			if(attr.isId() && attr.getValue().equals(xmldsigid))
				element.setIdAttributeNode(attr, false);
		}
	}

	/** The JDK's built-in factory, whatever other JAXP implementation is on the class path. */
	protected DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		// Without namespace awareness getLocalName and getNamespaceURI return null, and
		// checkExpandedElementName would match nothing.
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * Compiles the XML-Signature schema together with the schemas in <tt>schemaLocation</tt>
	 * (whitespace separated URLs or file paths, may be null).
	 */
	protected Schema newSchema(String schemaLocation)
		throws DOMUtilsException
	{
		List sources = new ArrayList();
		// The shipped schema is always part of the result; the resource must be on the class path.
		sources.add(new StreamSource(DOMUtilsImpl.class.getResource(XMLDSIG_SCHEMA_).toString()));
		if(schemaLocation != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(schemaLocation);
			while(tokenizer.hasMoreTokens())
			{
				String location = tokenizer.nextToken();
				try
				{
					// A token that is not an absolute URL is taken as a file path relative to the
					// working directory; "my.xsd" becomes a file: URI under it.
					new URL(location);
				}
				catch(MalformedURLException exc)
				{
					location = new File(location).toURI().toString();
				}
				sources.add(new StreamSource(location));
			}
		}

		try
		{
			// All sources form one Schema, so a document may mix elements of every listed target
			// namespace.
			return SchemaFactory.newDefaultInstance().newSchema(
				(Source[])sources.toArray(new Source[sources.size()]));
		}
		catch(SAXException exc)
		{
			// schemaLocation is null here when only the shipped schema was being compiled.
			Object[] exceptionArgs = {schemaLocation};
			throw new DOMUtilsException("DOMUtils.02", exceptionArgs, exc);
		}
	}
}
