/*
 * Exercises DOMUtils' XML parsing and XML-Signature schema validation. parse feeds a string as
 * UTF-8 bytes to DOMUtils.createDocumentFromXMLInstance, and signature uses it without validation
 * to build a ds:Signature under a root element. The tests check that Id values resolve only after
 * the validated signature replaces the parsed one, and which message ids the two rejections carry.
 */
package iaik.ixsil.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.exceptions.DOMUtilsException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMUtilsTest
{
	/**
	 * Uses the ds prefix without declaring it, so it parses only inside the ds:Signature built by
	 * signature(), which binds ds; its Reference points at the ds:Object with Id 'obj'.
	 */
	static final String SIGNED_INFO_ =
		"<ds:SignedInfo>" +
		"<ds:CanonicalizationMethod Algorithm='http://www.w3.org/TR/2001/REC-xml-c14n-20010315'/>" +
		"<ds:SignatureMethod Algorithm='http://www.w3.org/2000/09/xmldsig#rsa-sha1'/>" +
		"<ds:Reference URI='#obj'><ds:DigestMethod Algorithm='http://www.w3.org/2000/09/xmldsig#sha1'/>" +
		"<ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></ds:SignedInfo>";

	static Document parse(String xml, int validation, String schemaLocation) throws DOMUtilsException
	{
		return DOMUtils.createDocumentFromXMLInstance(
			new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, validation, null,
			schemaLocation);
	}

	static Element signature(boolean withSignedInfo) throws DOMUtilsException
	{
		Document doc = parse("<doc><ds:Signature xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>" +
			(withSignedInfo ? SIGNED_INFO_ : "") + "<ds:SignatureValue>AAAA</ds:SignatureValue>" +
			"<ds:Object Id='obj'><data xmlns='urn:x'>text</data></ds:Object></ds:Signature></doc>",
			DOMUtils.VALIDATION_NO_, null);
		// The cast holds because no whitespace sits between doc and ds:Signature; a text node
		// there would be the first child instead.
		return (Element)doc.getDocumentElement().getFirstChild();
	}

	@Test
	void validSignatureIsAcceptedAndItsIdsResolve() throws Exception
	{
		Element signature = signature(true);
		// Parsed without validation, nothing marks Id as an ID attribute, so this lookup finds no
		// element.
		assertNull(signature.getOwnerDocument().getElementById("obj"));

		Element validated = DOMUtils.schemaValidateSignatureElement(signature, null, null);
		// Swaps the validated element in for the parsed one; the last assertion shows it then sits
		// directly under the document element.
		DOMUtils.replaceSignatureElement(signature, validated);

		// the same-document reference "#obj" is resolved by XPath's id() function
		Document doc = validated.getOwnerDocument();
		XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
		// id() depends on the ID typing that schema validation attached to the Object's Id
		// attribute.
		xPathUtils.setupContext("id('obj')", doc.getDocumentElement(), null, null);
		Element object = xPathUtils.selectElement(doc.getDocumentElement());
		assertEquals("Object", object.getLocalName());
		assertSame(validated, object.getParentNode());
		assertSame(doc.getDocumentElement(), validated.getParentNode());
	}

	@Test
	void signatureWithoutSignedInfoIsRejected() throws Exception
	{
		DOMUtilsException exc = assertThrows(DOMUtilsException.class,
			() -> DOMUtils.schemaValidateSignatureElement(signature(false), null, null));
		assertEquals("DOMUtils.03", exc.getMessageId());
	}

	@Test
	void validatingParseUsesNamedSchemaForIdsAndFailsOnInvalidInstance(@TempDir Path dir)
		throws Exception
	{
		Path xsd = dir.resolve("t.xsd");
		Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>" +
			"<xs:element name='t'><xs:complexType><xs:attribute name='Id' type='xs:ID'/>" +
			"</xs:complexType></xs:element></xs:schema>");

		Document doc = parse("<t xmlns='urn:t' Id='a'/>", DOMUtils.VALIDATION_YES_, xsd.toString());
		assertSame(doc.getDocumentElement(), doc.getElementById("a"));

		DOMUtilsException exc = assertThrows(DOMUtilsException.class,
			() -> parse("<t xmlns='urn:t' Other='a'/>", DOMUtils.VALIDATION_YES_, xsd.toString()));
		assertEquals("DOMUtils.01", exc.getMessageId());
	}
}
