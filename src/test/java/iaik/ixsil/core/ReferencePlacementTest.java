/*
 * Exercises reference URI forms, where the Signer inserts ds:Signature, schema validation on both
 * sides, the debug log and exception texts. Signing goes through SignerVerifierTest.sign and
 * parsing through its verifier helper. Both use the RSA key pair kept in SignerVerifierTest, which
 * generateKey creates here only if it is still null. idChain and printed turn exception chains and
 * console output into strings the asserts can match. The debug log test changes the inherited init
 * properties and sets the switch back in a finally block.
 */
package iaik.ixsil.core;

import static iaik.ixsil.core.SignerVerifierTest.DS_;
import static iaik.ixsil.core.SignerVerifierTest.assertFails;
import static iaik.ixsil.core.SignerVerifierTest.sign;
import static iaik.ixsil.core.SignerVerifierTest.verifier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reference forms, placing the signature, schema validation, the debug log and the exception
 * texts, through Signer and Verifier as a caller uses them. Extends IXSILInit only to reach the
 * loaded init properties, where the test switches DebugLog.Print.
 */
class ReferencePlacementTest extends IXSILInit
{
	/**
	 * The expected stack trace and debug log texts are matched with this separator between lines.
	 */
	static final String NL_ = System.lineSeparator();

	@BeforeAll
	static void generateKey() throws Exception
	{
		// Creates the key pair only when no other test class has set keyPair_ yet.
		if (SignerVerifierTest.keyPair_ == null)
			SignerVerifierTest.generateKey();
	}

	static InputStream stream(String xml) throws Exception
	{
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}

	/**
	 * Namespace-aware parsing is required for getNamespaceURI and getLocalName to return values on
	 * the parsed nodes; otherwise they are null.
	 */
	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(stream(xml));
	}

	static SignerReference reference(Signer signer, String uri, boolean enveloped) throws Exception
	{
		SignerReference reference = signer.getSignature().getSignerSignedInfo().createReference();
		reference.setURI(new URI(uri));
		// The enveloped transform goes first, at index 0, so a transform inserted later at index 1
		// sees the document without the signature.
		if (enveloped)
			reference.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
		return reference;
	}

	/** The message ids of the exception and of the exceptions it wraps, outermost first. */
	static String idChain(Throwable throwable)
	{
		StringBuilder ids = new StringBuilder();
		// Follows the chain while each link is an IXSILException, appending each id and a space,
		// e.g. "Verifier.02 DOMUtils.03 ". A cause of another type ends the walk.
		for (; throwable instanceof IXSILException; throwable = ((IXSILException)throwable).getWrappedThrowable())
			ids.append(((IXSILException)throwable).getMessageId()).append(' ');
		return ids.toString();
	}

	static String printed(Executable executable) throws Throwable
	{
		// System.out is restored in finally even when the executable throws. The captured bytes
		// are decoded as UTF-8, the charset they were written in.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			executable.execute();
		}
		finally {
			System.setOut(out);
		}
		return bytes.toString("UTF-8");
	}

	@Test
	void sameDocumentReferenceFormsResolveSignAndVerify() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/order.xml");
		String order = "<order xmlns:x=\"urn:x\"><!--note--><x:item>Book</x:item></order>";
		// The signature goes into /order at child index 2, after the comment and x:item.
		Signer signer = new Signer(stream(order), baseURI, new Position("/order", null, 2));
		Object object = signer.getSignature().createObject("signed data");
		object.setId("data");
		signer.getSignature().addObject(object);
		String item = "<x:item xmlns:x=\"urn:x\">Book</x:item>";
		// Each pair is a reference URI and the text its data must end with. "#data" and the
		// xpointer id form give the ds:Object content; element(/1/1) and the xmlns-qualified
		// xpointer give x:item with its namespace declaration.
		String[][] forms = {
			{ "", "<order xmlns:x=\"urn:x\"><x:item>Book</x:item></order>" },
			{ "#xpointer(/)", order },
			{ "#data", "signed data</ds:Object>" },
			{ "#xpointer(id('data'))", "signed data</ds:Object>" },
			{ "#element(/1/1)", item },
			{ "#xmlns(x=urn:x)xpointer(//x:item)", item } };
		SignerReference last = null;
		// Each reference is added when the next one is built, and the last is left for sign to
		// add. The verifier therefore sees them in the order of forms.
		for (String[] form : forms) {
			if (last != null)
				signer.getSignature().getSignerSignedInfo().addReference(last);
			// Whole-document forms get the enveloped transform so the signature is not part of its
			// own digest.
			boolean wholeDocument = form[0].isEmpty() || form[0].equals("#xpointer(/)");
			last = reference(signer, form[0], wholeDocument);
			if (wholeDocument) // C14N with comments: "" has dropped the comment, "#xpointer(/)" keeps it
				last.insertTransformAt(new TransformImplCanonicalXMLWithComments(), 1);
			last.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		}
		String xml = sign(signer, last, true);

		Verifier verifier = verifier(xml, baseURI);
		verifier.getSignature().verify();
		VerifierReference[] references = verifier.getSignature().getVerifierSignedInfo().getVerifierReferences();
		for (int i = 0; i < forms.length; i++) {
			// endsWith allows for leading text, such as the ds:Object start tag before "signed
			// data".
			String digestInput = new String(references[i].getExplicitData(true).readAllBytes(), "UTF-8");
			assertTrue(digestInput.endsWith(forms[i][1]), forms[i][0] + " gave " + digestInput);
		}
	}

	@Test
	void httpReferenceVerifiesWhileServedAndFailsWhenUnreachable() throws Exception
	{
		// Port 0 lets the system pick a free loopback port; the reference URI is built from the
		// port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data.txt", exchange -> {
			byte[] data = "served data".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		});
		URI baseURI = new URI("http://www.example.org/signature.xml");
		String xml;
		server.start();
		try {
			Signer signer = new Signer(baseURI);
			xml = sign(signer, reference(signer, "http://127.0.0.1:" + server.getAddress().getPort() + "/data.txt",
				false), true);
			// Verifying must succeed while the server runs. After stop(0), the same document must
			// fail.
			verifier(xml, baseURI).getSignature().verify();
		}
		finally {
			server.stop(0);
		}
		SignatureException e = assertThrows(SignatureException.class,
			() -> verifier(xml, baseURI).getSignature().verify());
		// idChain lists the outermost id first, so the resolver's id must be the innermost link.
		assertTrue(idChain(e).endsWith("ExternalReferenceResolver.02 "), idChain(e));
	}

	@Test
	void signatureIsPlacedAtTheGivenLocationOrFailsWithTheBundleText() throws Exception
	{
		// Pairs of requested position and expected child index in <doc><a/><b/></doc>. 0 puts the
		// signature first, while 2 and -1 both put it after b.
		int[][] locations = { { 0, 0 }, { 2, 2 }, { -1, 2 } };
		for (int[] location : locations) {
			Element parent = parse("<doc><a/><b/></doc>").getDocumentElement();
			new Signer(parent, null, location[0]);
			Node signature = parent.getChildNodes().item(location[1]);
			assertEquals(DS_ + "Signature", signature.getNamespaceURI() + signature.getLocalName());
			// There are always three children afterwards: a, b and the signature.
			assertEquals(3, parent.getChildNodes().getLength());
		}

		Element parent = parse("<doc><a/><b/></doc>").getDocumentElement();
		// With two children, position 3 is out of range. It fails with Signer.02 and a text naming
		// the position and the parent element.
		SignerException outOfRange = assertThrows(SignerException.class,
			() -> new Signer(parent, null, 3));
		assertEquals("Signer.02", outOfRange.getMessageId());
		assertEquals("Signer: invalid signature position 3 in doc.", outOfRange.getMessage());

		SignerException noContainer = assertThrows(SignerException.class,
			() -> new Signer(parent.getOwnerDocument(), null, new Position("/doc/missing", null, 0)));
		assertEquals("Signer.03", noContainer.getMessageId());
		StringWriter trace = new StringWriter();
		noContainer.printStackTrace(new PrintWriter(trace));
		assertTrue(trace.toString().matches("(?s)" + SignerException.class.getName()
			+ ": Signer: inserting the ds:Signature element into the document failed\\..*" + NL_ + NL_
			+ "This exception was caused by:" + NL_ + NL_ + NL_
			+ "iaik\\.ixsil\\.exceptions\\.XPathUtilsException: .*"), trace.toString());
	}

	@Test
	void signerValidatesTheDocumentAgainstTheGivenSchema(@TempDir Path dir) throws Exception
	{
		Path schema = dir.resolve("order.xsd");
		// The schema types item's Id as xs:ID and allows one optional element of another namespace
		// after item, where the signature goes.
		Files.writeString(schema, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
			+ " targetNamespace=\"urn:o\" elementFormDefault=\"qualified\"><xs:element name=\"order\">"
			+ "<xs:complexType><xs:sequence><xs:element name=\"item\"><xs:complexType><xs:simpleContent>"
			+ "<xs:extension base=\"xs:string\"><xs:attribute name=\"Id\" type=\"xs:ID\"/></xs:extension>"
			+ "</xs:simpleContent></xs:complexType></xs:element><xs:any namespace=\"##other\" minOccurs=\"0\"/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>");
		URI baseURI = new URI(dir.resolve("order.xml").toUri().toString());
		// The parent XPath uses prefix o, bound by the "prefix namespace" string; index 1 places
		// the signature right after item.
		Position position = new Position("/o:order", "o urn:o", 1);

		// The schema makes Id an ID, so "#book" resolves while signing and (validated again) verifying.
		Signer signer = new Signer(stream("<order xmlns=\"urn:o\"><item Id=\"book\">Book</item></order>"),
			baseURI, position, "urn:o", schema.toString());
		String xml = sign(signer, reference(signer, "#book", false), true);
		new Verifier(stream(xml), baseURI, "//ds:Signature", "ds " + DS_, "urn:o", schema.toString())
			.getSignature().verify();

		// Two item elements break the schema's sequence, so the Signer fails with
		// SignatureHandler.01.
		assertFails(SignatureHandlerException.class, "SignatureHandler.01", () -> new Signer(
			stream("<order xmlns=\"urn:o\"><item>Book</item><item/></order>"), baseURI, position, "urn:o",
			schema.toString()));
	}

	@Test
	void verifierSchemaValidatesTheSignatureElement() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		Signer signer = new Signer(baseURI);
		Object object = signer.getSignature().createObject("signed data");
		object.setId("data");
		signer.getSignature().addObject(object);
		String xml = sign(signer, reference(signer, "#data", false), true);

		// Parsed without a schema the Id is no ID: "#data" resolves only after the forced validation.
		new Verifier(parse(xml).getDocumentElement(), baseURI, true).getSignature().verify();

		// A ds:Signature with an unknown child fails the forced validation: Verifier.02 wrapping
		// DOMUtils.03.
		Element invalid = parse("<ds:Signature xmlns:ds=\"" + DS_ + "\"><ds:Unknown/></ds:Signature>")
			.getDocumentElement();
		VerifierException e = assertThrows(VerifierException.class,
			() -> new Verifier(invalid, baseURI, true));
		assertEquals("Verifier.02 DOMUtils.03 ", idChain(e));
	}

	@Test
	void debugLogPrintsCanonicalSignedInfoAndTransformOutputOnlyWhenSwitchedOn() throws Throwable
	{
		URI baseURI = new URI("http://www.example.org/document.xml");
		// A one-element array lets the signing lambda pass its result to the verifying lambda.
		String[] xml = new String[1];
		Executable signing = () -> {
			Signer signer = new Signer(stream("<doc><a>text</a></doc>"), baseURI, new Position("/doc", null, 1));
			xml[0] = sign(signer, reference(signer, "", true), true);
		};
		Executable verifying = () -> verifier(xml[0], baseURI).getSignature().verify();

		// With the switch off, neither signing nor verifying writes anything to System.out.
		assertEquals("", printed(signing) + printed(verifying));

		// The switch lives in the inherited initProperties_. It is set back to "false" in finally
		// so later tests run without debug output.
		initProperties_.setProperty("DebugLog.Print", "true");
		try {
			// Both runs must print the canonical SignedInfo, the first transform's result as a
			// node set, and the final canonical document with the signature removed.
			for (String log : new String[] { printed(signing), printed(verifying) }) {
				assertTrue(log.contains("Canonicalized Signedinfo: Start of output ------------------" + NL_
					+ "<ds:SignedInfo xmlns:ds=\"" + DS_ + "\">"), log);
				assertTrue(log.contains("001. Transform: Start of output -----------------------" + NL_
					+ "  Result is a XPath node set"), log);
				assertTrue(log.contains("Final C14n Transform: Start of output --------------------" + NL_
					+ "<doc><a>text</a></doc>" + NL_), log);
			}
		}
		finally {
			initProperties_.setProperty("DebugLog.Print", "false");
		}
	}
}
