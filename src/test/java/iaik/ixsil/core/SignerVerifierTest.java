/*
 * Signs and verifies enveloping, enveloped and detached signatures and checks the message ids of
 * typical failures. keyPair_ holds the RSA key pair used by sign, and the other test classes of
 * the package call generateKey before relying on it. They also import sign, verifier, assertFails
 * and DS_. sign completes a Signer whose reference the caller created, then serializes the
 * document to text; verifier parses that text again and locates ds:Signature by XPath.
 */
package iaik.ixsil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Signs and verifies XML signatures through Signer and Verifier as a caller uses them.
 */
class SignerVerifierTest
{
	/**
	 * The XML-DSig namespace; Type URIs are formed by appending names such as "Object".
	 */
	static final String DS_ = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * Shared by every class that signs through sign; null until generateKey runs.
	 */
	static KeyPair keyPair_;

	@BeforeAll
	static void generateKey() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair_ = generator.generateKeyPair();
	}

	/** Adds the reference (SHA-1), C14N and RSA-SHA1, optionally a KeyInfo with KeyValue, and signs. */
	static String sign(Signer signer, SignerReference reference, boolean keyInfo) throws Exception
	{
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		// Sets SHA-1 on the reference and appends it after any references the caller already
		// added.
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signedInfo.addReference(reference);
		signedInfo.setCanonicalizationAlgorithm(new CanonicalizationAlgorithmImplCanonicalXML());
		SignatureAlgorithmImplRSA signatureAlgorithm = new SignatureAlgorithmImplRSA();
		signatureAlgorithm.setSignerKey((RSAPrivateKey)keyPair_.getPrivate());
		signedInfo.setSignatureAlgorithm(signatureAlgorithm);
		if (keyInfo) {
			// The key manager and provider are built on the signer's document and write a KeyInfo
			// with the public key. Without them the verifier finds no key, as
			// signatureWithoutKeyFails shows.
			KeyManagerImpl keyManager = new KeyManagerImpl(signer.signatureDocOM_);
			KeyProviderImplKeyValue keyProvider = new KeyProviderImplKeyValue(signer.signatureDocOM_);
			keyProvider.setVerifierKey(keyPair_.getPublic());
			keyManager.addKeyProvider(keyProvider);
			signer.getSignature().setKeyManager(keyManager);
		}
		signer.getSignature().sign();
		StringWriter out = new StringWriter();
		// An identity transformer serializes the whole signer document into the string.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signer.toDocument()),
			new StreamResult(out));
		return out.toString();
	}

	static Verifier verifier(String xml, URI baseURI) throws Exception
	{
		// The last argument binds the prefix ds to the namespace in the form "prefix uri", for the
		// XPath //ds:Signature.
		return new Verifier(new ByteArrayInputStream(xml.getBytes("UTF-8")), baseURI, "//ds:Signature",
			"ds " + DS_);
	}

	static void assertFails(Class type, String messageId, Executable executable)
	{
		// The thrown type must be an IXSILException subclass, because its message id is read after
		// the cast.
		assertEquals(messageId, ((IXSILException)assertThrows(type, executable)).getMessageId());
	}

	@Test
	void envelopingSignatureVerifiesAndDetectsChanges() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		Signer signer = new Signer(baseURI);
		Object object = signer.getSignature().createObject("signed data");
		object.setId("data");
		signer.getSignature().addObject(object);
		SignerReference reference = signer.getSignature().getSignerSignedInfo().createReference();
		reference.setURI(new URI("#data"));
		reference.setType(new URI(DS_ + "Object"));
		String xml = sign(signer, reference, true);

		Verifier verifier = verifier(xml, baseURI);
		verifier.getSignature().verify();
		VerifierReference verifierReference = verifier.getSignature().getVerifierSignedInfo()
			.getVerifierReferences()[0];
		assertEquals("data", verifierReference.dereferenceObject().getId());
		// The reference's Type is Object, so dereferencing it as a Manifest fails with
		// Reference.08.
		assertFails(ReferenceException.class, "Reference.08", () -> verifierReference.dereferenceManifest());

		// Changing the signed text breaks the reference digest: Signature.09.
		assertFails(SignatureException.class, "Signature.09",
			() -> verifier(xml.replace("signed data", "changed data"), baseURI).getSignature().verify());

		// Captures the SignatureValue text; the MIME decoder accepts the line breaks the Base64
		// value may contain.
		Matcher value = Pattern.compile("(<ds:SignatureValue>)([^<]*)(</ds:SignatureValue>)").matcher(xml);
		value.find();
		byte[] signatureValue = Base64.getMimeDecoder().decode(value.group(2));
		// Flipping the low bit of the last byte leaves every digest intact, so only the signature
		// check fails, with Signature.10.
		signatureValue[signatureValue.length - 1] ^= 1;
		// Base64 output holds no $ or backslash, so replaceFirst treats only $1 and $3 as group
		// references.
		String changed = value.replaceFirst("$1" + Base64.getEncoder().encodeToString(signatureValue) + "$3");
		assertFails(SignatureException.class, "Signature.10",
			() -> verifier(changed, baseURI).getSignature().verify());
	}

	@Test
	void envelopedSignatureVerifies() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/document.xml");
		Signer signer = new Signer(new ByteArrayInputStream("<doc><a>text</a></doc>".getBytes("UTF-8")),
			baseURI, new Position("/doc", null, 1));
		SignerReference reference = signer.getSignature().getSignerSignedInfo().createReference();
		reference.setURI(new URI(""));
		// The empty URI selects the whole document; the enveloped transform removes the signature
		// before digesting.
		reference.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
		sign(signer, reference, true);

		Document document = signer.toDocument();
		// Verifies the in-memory DOM directly, without serializing it first.
		new Verifier(document, baseURI, "//ds:Signature", "ds " + DS_).getSignature().verify();
	}

	@Test
	void detachedSignatureDetectsChangedFile(@TempDir Path dir) throws Exception
	{
		Files.writeString(dir.resolve("data.txt"), "detached data");
		// The base URI names a file in the temp directory, so "data.txt" resolves to the file
		// beside it.
		URI baseURI = new URI(dir.resolve("signature.xml").toUri().toString());
		Signer signer = new Signer(baseURI);
		SignerReference reference = signer.getSignature().getSignerSignedInfo().createReference();
		reference.setURI(new URI("data.txt"));
		String xml = sign(signer, reference, true);

		verifier(xml, baseURI).getSignature().verify();
		// Overwriting the file after signing changes its digest, so the next verify fails with
		// Signature.09.
		Files.writeString(dir.resolve("data.txt"), "changed data");
		assertFails(SignatureException.class, "Signature.09",
			() -> verifier(xml, baseURI).getSignature().verify());
	}

	@Test
	void signatureWithoutKeyFails() throws Exception
	{
		Signer signer = new Signer(new URI("http://www.example.org/signature.xml"));
		Object object = signer.getSignature().createObject("signed data");
		object.setId("data");
		signer.getSignature().addObject(object);
		SignerReference reference = signer.getSignature().getSignerSignedInfo().createReference();
		reference.setURI(new URI("#data"));
		// Signed without KeyInfo, so verifying finds no key: Signature.05.
		String xml = sign(signer, reference, false);

		assertFails(SignatureException.class, "Signature.05",
			() -> verifier(xml, null).getSignature().verify());
	}

	@Test
	void schemaValidationWhileParsingRejectsInvalidSignature()
	{
		String xml = "<ds:Signature xmlns:ds=\"" + DS_ + "\"><ds:Unknown/></ds:Signature>";
		// Construction with these two extra arguments is expected to reject the unknown child with
		// SignatureHandler.01.
		assertFails(SignatureHandlerException.class, "SignatureHandler.01", () -> new Verifier(
			new ByteArrayInputStream(xml.getBytes("UTF-8")), null, "//ds:Signature", "ds " + DS_, null, ""));
	}
}
