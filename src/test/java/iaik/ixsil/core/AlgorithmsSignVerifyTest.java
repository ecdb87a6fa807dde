/*
 * Builds enveloped signatures over one small document and round-trips them through text before
 * checking them. sign() adds two ds:Objects, one reference with the given transforms, and the
 * chosen canonicalization and signature method, then serializes the result. verifyHMAC() parses
 * the text again through SignerVerifierTest's verifier(), sets the shared secret and verifies. The
 * tests then change chosen substrings of the signed text and expect verification either to still
 * pass or to fail with the given message id.
 */
package iaik.ixsil.core;

import static iaik.ixsil.core.SignerVerifierTest.DS_;
import static iaik.ixsil.core.SignerVerifierTest.assertFails;
import static iaik.ixsil.core.SignerVerifierTest.verifier;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.ixsil.algorithms.*;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.w3c.dom.NodeList;

/**
 * Signs with each configured signature method, canonicalization method and transform and
 * verifies the signature with a Verifier over a serialized and parsed copy.
 */
class AlgorithmsSignVerifyTest
{
	/**
	 * Passed both to the Signer and to every verifier() call, so signing and verifying see the
	 * document under the same base URI.
	 */
	static final URI BASE_ = uri("http://www.example.org/doc.xml");

	// u is used by a, w nowhere; CMT is a comment, OTHER lies outside a, v on the root only; a
	// comment follows the root
	static final String DOC_ =
		"<doc xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" v=\"1\"><a u:x=\"1\">KEPT<!--CMT--></a><b>OTHER</b></doc><!--END-->";

	/**
	 * Used by hmac() for signing and by verifyHMAC() for most checks. A SecretKeySpec with other
	 * bytes makes the wrong-secret case.
	 */
	static final SecretKeySpec SECRET_ = new SecretKeySpec("shared secret".getBytes(), "HmacSHA1");

	/**
	 * Wraps the checked exception of the URI constructor so the call can be used in field
	 * initializers, lambdas and Map.of.
	 */
	static URI uri(String uri)
	{
		try {
			return new URI(uri);
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs DOC_ with an enveloped signature that holds an unsigned ds:Object with the text NOTE
	 * and the ds:Object "data" (MimeType text/plain) with base64 text; the reference gets the
	 * transforms, SHA-1; the signature the given methods.
	 */
	static String sign(String uri, Transform[] transforms, CanonicalizationAlgorithm c14n,
		SignatureAlgorithm signatureAlgorithm, java.security.PublicKey keyValue) throws Exception
	{
		// The Position on /doc places the signature inside the root, which is what makes it
		// enveloped.
		Signer signer = new Signer(new ByteArrayInputStream(DOC_.getBytes(StandardCharsets.UTF_8)), BASE_,
			new Position("/doc", null, 2));
		SignerSignature signature = signer.getSignature();
		// Not referenced by SignedInfo, so editing NOTE must not break verification; the enveloped
		// signature and xpath here() cases rely on that.
		signature.addObject(signature.createObject("NOTE"));
		// Only the base64 case reads this object, through the reference #data. Its MimeType text
		// is the part that case may change.
		Object data = signature.createObject(Base64.getEncoder().encodeToString("plain bytes".getBytes()));
		data.setId("data");
		data.setMimeType("text/plain");
		signature.addObject(data);
		SignerSignedInfo signedInfo = signature.getSignerSignedInfo();
		SignerReference reference = signedInfo.createReference();
		reference.setURI(new URI(uri));
		// Each transform is inserted at its own index, so the order of the array is the order of
		// the chain.
		for (int i = 0; i < transforms.length; i++) {
			reference.insertTransformAt(transforms[i], i);
		}
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signedInfo.addReference(reference);
		signedInfo.setCanonicalizationAlgorithm(c14n);
		signedInfo.setSignatureAlgorithm(signatureAlgorithm);
		// A public key is put into a KeyManager with a KeyValue provider. The dsa test then
		// verifies without handing the Verifier any key. HMAC callers pass null and set the secret
		// on the verifying side instead.
		if (keyValue != null) {
			KeyManagerImpl keyManager = new KeyManagerImpl(signer.signatureDocOM_);
			KeyProviderImplKeyValue keyProvider = new KeyProviderImplKeyValue(signer.signatureDocOM_);
			keyProvider.setVerifierKey(keyValue);
			keyManager.addKeyProvider(keyProvider);
			signature.setKeyManager(keyManager);
		}
		signature.sign();
		// Serializing the signer's document to text means each verification runs on a freshly
		// parsed copy, not on the DOM that was signed.
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signer.toDocument()),
			new StreamResult(out));
		return out.toString();
	}

	/**
	 * outputLength is in bits: 160 keeps the whole HMAC-SHA1 value, 128 truncates it to 16 bytes.
	 */
	static SignatureAlgorithm hmac(int outputLength) throws Exception
	{
		SignatureAlgorithmImplHMAC hmac = new SignatureAlgorithmImplHMAC();
		hmac.setOutputLength(outputLength);
		hmac.setSignerKey(SECRET_);
		return hmac;
	}

	/** Verifies with the HMAC secret set on the Verifier's signature algorithm. */
	static Verifier verifyHMAC(String xml, SecretKeySpec secret) throws Exception
	{
		// The signature algorithm is read from the parsed SignedInfo and gets its key there before
		// verify(). The Verifier is returned so callers can inspect what was read back.
		Verifier verifier = verifier(xml, BASE_);
		verifier.getSignature().getVerifierSignedInfo().getSignatureAlgorithm().setVerifierKey(secret);
		verifier.getSignature().verify();
		return verifier;
	}

	@Test
	void dsaSignatureWithKeyValueVerifies() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		SignatureAlgorithmImplDSA dsa = new SignatureAlgorithmImplDSA();
		dsa.setSignerKey((DSAPrivateKey)keyPair.getPrivate());
		String xml = sign("", new Transform[] { new TransformImplEnvelopedSignature() },
			new CanonicalizationAlgorithmImplCanonicalXML(), dsa, keyPair.getPublic());

		verifier(xml, BASE_).getSignature().verify();
	}

	@Test
	void hmacSignatureVerifiesWithSharedSecretAndOutputLength() throws Exception
	{
		String xml = sign("", new Transform[] { new TransformImplEnvelopedSignature() },
			new CanonicalizationAlgorithmImplCanonicalXML(), hmac(160), null);
		verifyHMAC(xml, SECRET_);
		// A wrong secret fails with Signature.10, the same id expected when SignedInfo's canonical
		// form changes.
		assertFails(SignatureException.class, "Signature.10",
			() -> verifyHMAC(xml, new SecretKeySpec("wrong secret".getBytes(), "HmacSHA1")));

		String xml128 = sign("", new Transform[] { new TransformImplEnvelopedSignature() },
			new CanonicalizationAlgorithmImplCanonicalXML(), hmac(128), null);
		Verifier verifier = verifyHMAC(xml128, SECRET_);
		assertEquals(128, ((SignatureAlgorithmImplHMAC)verifier.getSignature().getVerifierSignedInfo()
			.getSignatureAlgorithm()).getOutputLength());
		// Pulls the base64 text of ds:SignatureValue out of the serialized XML. The MIME decoder
		// tolerates line breaks, and 128 bits give the 16 bytes checked.
		String value = xml128.replaceAll("(?s).*<ds:SignatureValue>([^<]*)<.*", "$1");
		assertEquals(16, Base64.getMimeDecoder().decode(value).length);
	}

	static Stream<Arguments> canonicalizations()
	{
		// Inclusive canonicalization keeps every namespace in scope, so w counts. Exclusive drops
		// w because nothing uses it. Naming w in the inclusive prefix list forces it back in.
		CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments prefixList =
			new CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments();
		prefixList.setInclusiveNamespacePrefixes("w");
		// whether the namespace w declared on doc and used nowhere is part of SignedInfo's form
		return Stream.of(
			Arguments.of(new CanonicalizationAlgorithmImplCanonicalXMLWithComments(), true),
			Arguments.of(new CanonicalizationAlgorithmImplExclusiveCanonicalXML(), false),
			Arguments.of(prefixList, true));
	}

	@ParameterizedTest
	@MethodSource("canonicalizations")
	void signedInfoCanonicalizationVerifies(CanonicalizationAlgorithm c14n, boolean includesW) throws Exception
	{
		// the reference does not cover the namespace w
		String xml = sign("", new Transform[] { new TransformImplEnvelopedSignature(),
			new TransformImplExclusiveCanonicalXML() }, c14n, hmac(160), null);
		Verifier verifier = verifyHMAC(xml, SECRET_);
		// The Verifier must read back the same canonicalization class, including the exclusive one
		// carrying a prefix list.
		assertEquals(c14n.getClass(), verifier.getSignature().getVerifierSignedInfo()
			.getCanonicalizationAlgorithm().getClass());

		// Every occurrence of urn:w changes. The reference's exclusive transform leaves w out, so
		// only SignedInfo's canonical form can notice, giving Signature.10 or a pass.
		String changed = xml.replace("urn:w", "urn:changed");
		if (includesW) {
			assertFails(SignatureException.class, "Signature.10", () -> verifyHMAC(changed, SECRET_));
		}
		else {
			verifyHMAC(changed, SECRET_);
		}
	}

	static TransformImplXPath xPath(String expression)
	{
		TransformImplXPath xPath = new TransformImplXPath();
		xPath.setXPath(expression);
		return xPath;
	}

	/**
	 * Expressions and modes are paired by index, so both arrays must have the same length. Each
	 * filter binds the prefix ds to the signature namespace.
	 */
	static TransformImplXPath2 xPath2(String[] expressions, int[] modes)
	{
		TransformImplXPath2 xPath2 = new TransformImplXPath2();
		for (int i = 0; i < expressions.length; i++) {
			xPath2.addXPathFilter(expressions[i], modes[i], Map.of("ds", uri(DS_)));
		}
		return xPath2;
	}

	/**
	 * The stylesheet writes the string value of /doc/a between brackets. The comment in a adds no
	 * text, so the output is [KEPT].
	 */
	static TransformImplXSLT xslt() throws Exception
	{
		TransformImplXSLT xslt = new TransformImplXSLT();
		xslt.setStyleSheet(new ByteArrayInputStream(("<xsl:stylesheet version=\"1.0\" "
			+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/\">[<xsl:value-of select=\"/doc/a\"/>]</xsl:template>"
			+ "</xsl:stylesheet>").getBytes()), null);
		return xslt;
	}

	/**
	 * A factory that may throw checked exceptions, so each parameterized run builds a fresh
	 * transform.
	 */
	interface NewTransform
	{
		Transform get() throws Exception;
	}

	/**
	 * expected is the transform's output, canonicalized when it is a node set. dropped is text
	 * that output leaves out, so editing it keeps the signature valid, with null skipping that
	 * check. kept is text the output carries.
	 */
	static Arguments transform(String name, String uri, NewTransform transform, String expected,
		String dropped, String kept)
	{
		return Arguments.of(name, uri, transform, expected, dropped, kept);
	}

	/**
	 * The nearest ds:Signature ancestor of the node holding the expression. For a node inside that
	 * signature, the union adds nothing, so count(A | S) equals count(A) and the node is left out;
	 * for a node outside, the count grows by one and it is kept.
	 */
	static final String NO_SIGNATURE_ = "here()/ancestor::ds:Signature[1]";

	static Stream<Arguments> transforms()
	{
		// The reference selects only the element a with its subtree, so v on doc and the element b
		// fall outside every canonicalization case below.
		String a = "#xpointer(/doc/a)";
		return Stream.of(
			transform("base64", "#data", TransformImplBase64Decode::new, "plain bytes", "text/plain", "cGxhaW4g"),
			transform("c14n", a, TransformImplCanonicalXML::new,
				"<a xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" u:x=\"1\">KEPT</a>", "CMT", "KEPT"),
			transform("c14n with comments", a, TransformImplCanonicalXMLWithComments::new,
				"<a xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" u:x=\"1\">KEPT<!--CMT--></a>", null, "CMT"),
			transform("exclusive c14n", a, TransformImplExclusiveCanonicalXML::new,
				"<a xmlns:u=\"urn:u\" u:x=\"1\">KEPT</a>", "urn:w", "KEPT"),
			transform("exclusive c14n with comments", a, TransformImplExclusiveCanonicalXMLWithComments::new,
				"<a xmlns:u=\"urn:u\" u:x=\"1\">KEPT<!--CMT--></a>", "urn:w", "CMT"),
			transform("enveloped signature", "", TransformImplEnvelopedSignature::new,
				"<doc xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" v=\"1\"><a u:x=\"1\">KEPT</a><b>OTHER</b></doc>",
				"NOTE", "OTHER"),
			transform("xpath", "", () -> xPath("not(ancestor-or-self::ds:Signature or ancestor-or-self::b)"),
				"<doc xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" v=\"1\"><a u:x=\"1\">KEPT</a></doc>", "OTHER", "KEPT"),
			transform("xpath here()", "", () -> xPath("count(ancestor-or-self::ds:Signature | "
				+ NO_SIGNATURE_ + ") > count(ancestor-or-self::ds:Signature)"),
				"<doc xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" v=\"1\"><a u:x=\"1\">KEPT</a><b>OTHER</b></doc>",
				"NOTE", "OTHER"),
			transform("xpath2 subtract", "", () -> xPath2(new String[] { NO_SIGNATURE_ + " | /doc/b" },
				new int[] { TransformImplXPath2.FILTER_MODE_SUBTRACT_ }),
				"<doc xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" v=\"1\"><a u:x=\"1\">KEPT</a></doc>", "OTHER", "KEPT"),
			transform("xpath2 intersect union", "", () -> xPath2(new String[] { "/doc/a", "/doc/b" },
				new int[] { TransformImplXPath2.FILTER_MODE_INTERSECT_, TransformImplXPath2.FILTER_MODE_UNION_ }),
				"<a xmlns:u=\"urn:u\" xmlns:w=\"urn:w\" u:x=\"1\">KEPT</a><b xmlns:u=\"urn:u\" xmlns:w=\"urn:w\">OTHER</b>",
				"v=\"1", "OTHER"),
			transform("xslt", "", AlgorithmsSignVerifyTest::xslt, "[KEPT]", "OTHER", "KEPT"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("transforms")
	void transformVerifies(String name, String uri, NewTransform transform, String expected,
		String dropped, String kept) throws Exception
	{
		String xml = sign(uri, new Transform[] { transform.get() },
			new CanonicalizationAlgorithmImplExclusiveCanonicalXML(), hmac(160), null);
		Verifier verifier = verifyHMAC(xml, SECRET_);
		VerifierReference reference = verifier.getSignature().getVerifierSignedInfo().getVerifierReferences()[0];
		// Node-set output is turned into bytes with inclusive canonicalization, so every expected
		// string is compared as text.
		java.lang.Object output = reference.processTransforms(1, false);
		if (output instanceof NodeList) {
			CanonicalizationAlgorithm c14n = new CanonicalizationAlgorithmImplCanonicalXML();
			c14n.setInput((NodeList)output);
			output = c14n.canonicalize();
		}
		assertEquals(expected, new String(((InputStream)output).readAllBytes(), StandardCharsets.UTF_8));

		if (dropped != null) {
			// Appending AAAA to text the transform drops must leave the signature valid.
			verifyHMAC(xml.replace(dropped, dropped + "AAAA"), SECRET_);
		}
		// Appending AAAA to text the transform keeps changes the digest, and the check must fail
		// with Signature.09.
		assertFails(SignatureException.class, "Signature.09",
			() -> verifyHMAC(xml.replace(kept, kept + "AAAA"), SECRET_));
	}
}
