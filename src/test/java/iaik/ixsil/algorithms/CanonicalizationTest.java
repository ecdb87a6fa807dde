package iaik.ixsil.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class CanonicalizationTest
{
	// Namespace declarations and attributes out of order, a superfluous redeclaration of a on
	// c:child, c used only by c:child, characters to escape, comments inside and outside the root.
	static final String INPUT_ =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		"<!-- before -->\n" +
		"<a:root xmlns:c=\"urn:c\" xmlns:b=\"urn:b\" xmlns:a=\"urn:a\" b:x=\"0\" z='2' a:y=\"1\">\n" +
		"  <c:child xmlns:a=\"urn:a\" t='&lt;\"'>x &amp; y > z<!-- inner --></c:child>\n" +
		"  <e/>\n" +
		"</a:root>";

	static NodeList wholeDocument() throws Exception
	{
		Document doc = DOMUtils.createDocumentFromXMLInstance(
			new ByteArrayInputStream(INPUT_.getBytes(StandardCharsets.UTF_8)), null,
			DOMUtils.VALIDATION_NO_, null, null);
		XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
		// Selects every node, comments, attribute and namespace nodes included; the forms without
		// comments drop comments themselves.
		xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", doc, null, null);
		return xPathUtils.selectNodeSet(doc);
	}

	static String canonicalize(CanonicalizationAlgorithm algorithm) throws Exception
	{
		algorithm.setInput(wholeDocument());
		return new String(algorithm.canonicalize().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The XML declaration and the comment before the root vanish with their line break, and e
	 * becomes a start and end tag. > in text and " in attributes are escaped, and all attributes
	 * take double quotes. a:y precedes b:x because urn:a sorts before urn:b.
	 */
	@Test
	void canonicalXML() throws Exception
	{
		// all namespace nodes on the root, none repeated below; unqualified attributes first
		assertEquals(
			"<a:root xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" xmlns:c=\"urn:c\" z=\"2\" a:y=\"1\" b:x=\"0\">\n" +
			"  <c:child t=\"&lt;&quot;\">x &amp; y &gt; z</c:child>\n" +
			"  <e></e>\n" +
			"</a:root>",
			canonicalize(new CanonicalizationAlgorithmImplCanonicalXML()));
	}

	/**
	 * In both forms the redeclaration of a on c:child is dropped, since a is already in force on
	 * the output parent.
	 */
	@Test
	void exclusiveCanonicalXML() throws Exception
	{
		// each namespace only where it is visibly utilized: c moves to c:child
		assertEquals(
			"<a:root xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" z=\"2\" a:y=\"1\" b:x=\"0\">\n" +
			"  <c:child xmlns:c=\"urn:c\" t=\"&lt;&quot;\">x &amp; y &gt; z</c:child>\n" +
			"  <e></e>\n" +
			"</a:root>",
			canonicalize(new CanonicalizationAlgorithmImplExclusiveCanonicalXML()));
	}
}
