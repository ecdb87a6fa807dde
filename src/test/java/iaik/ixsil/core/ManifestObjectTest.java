/*
 * Tests how Manifests, Objects and SignatureProperties are built, frozen once wrapped, signed and
 * dereferenced again, and how explicit data and digest inputs feed reference digests. Each test
 * builds a signature on a Signer and serializes it with SignerVerifierTest.sign. It then parses
 * and verifies the result with SignerVerifierTest.verifier. Both helpers read the static RSA key
 * pair of SignerVerifierTest, so generateKey must run before any test here. supplyExplicitData is
 * used on the signing side and again on the parsed signature, so both sides digest the same data.
 */
package iaik.ixsil.core;

import static iaik.ixsil.core.SignerVerifierTest.DS_;
import static iaik.ixsil.core.SignerVerifierTest.sign;
import static iaik.ixsil.core.SignerVerifierTest.verifier;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.TransformImplBase64Decode;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Manifests, Objects and SignatureProperties, explicit data and digest inputs, from the Signer to
 * the Verifier.
 */
class ManifestObjectTest
{
	/**
	 * Base URI passed to both Signer and Verifier, so same-document and relative references
	 * resolve alike on both sides.
	 */
	static final URI BASE_ = uri("http://www.example.org/signature.xml");

	/**
	 * Turns the checked exception of the URI constructor into an IllegalStateException, so the
	 * static field BASE_ can be initialized with it.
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

	@BeforeAll
	static void generateKey() throws Exception
	{
		SignerVerifierTest.generateKey();
	}

	/** Adds an Object holding the text with the Id to the signature. */
	static Object addObject(Signer signer, String text, String id)
	{
		Object object = signer.getSignature().createObject(text);
		object.setId(id);
		// Returns what addObject returns, which the removal test compares by identity with the
		// result of removeObject.
		return signer.getSignature().addObject(object);
	}

	/**
	 * Type, when non-null, is the XML-DSig namespace followed by the name, e.g. "Manifest". The
	 * reference is only created here; the caller or sign adds it to SignedInfo.
	 */
	static SignerReference reference(SignerSignedInfo signedInfo, String uri, String type) throws Exception
	{
		SignerReference reference = signedInfo.createReference();
		reference.setURI(uri(uri));
		if (type != null) {
			reference.setType(uri(DS_ + type));
		}
		return reference;
	}

	@Test
	void manifestReferencesAreVerifiedApartFromTheSignature() throws Exception
	{
		Signer signer = new Signer(BASE_);
		addObject(signer, "first item", "item1");
		addObject(signer, "second item", "item2");
		SignerManifest manifest = signer.createManifest();
		manifest.setId("manifest");
		for (String id : new String[] { "#item1", "#item2" }) {
			SignerReference reference = manifest.createReference();
			reference.setURI(uri(id));
			reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
			manifest.addReference(reference);
		}
		// digests computed while the manifest is not yet part of the signature
		manifest.computeDigestValues();
		// Wrapping the manifest in an Object freezes it: the asserts below expect setId to be
		// ignored and addReference and removeReference to return null.
		Object object = signer.getSignature().createObject(manifest);
		object.setId("object");
		signer.getSignature().addObject(object);
		manifest.setId("changed");
		assertEquals("manifest", manifest.getId());
		assertNull(manifest.addReference(manifest.createReference()));
		assertNull(manifest.removeReference(manifest.getSignerReferences()[0]));
		// SignedInfo references only the manifest, so the two item Objects are covered only by the
		// manifest's own digests.
		String xml = sign(signer, reference(signer.getSignature().getSignerSignedInfo(), "#manifest",
			"Manifest"), true);

		// The first pass uses the untouched text, the second changes the content of item2. The
		// manifest element is the same both times, so signature.verify passes both times.
		for (String changed : new String[] { xml, xml.replace("second item", "changed item") }) {
			VerifierSignature signature = verifier(changed, BASE_).getSignature();
			signature.verify();
			VerifierReference reference = signature.getVerifierSignedInfo().getVerifierReferences()[0];
			assertTrue(reference.refersToManifest());
			VerifierReference[] references = reference.dereferenceManifest().getVerifierReferences();
			assertEquals(2, references.length);
			assertTrue(references[0].verifyDigest());
			// changed == xml compares identity: it is true only in the first pass. So the second
			// manifest digest must match there and fail once the item text changed.
			assertEquals(changed == xml, references[1].verifyDigest());
		}
	}

	@Test
	void signaturePropertiesObjectAndPropertyAreDereferenced() throws Exception
	{
		Signer signer = new Signer(BASE_);
		signer.getSignature().setId("signature");
		SignatureProperties properties = signer.createSignatureProperties();
		properties.setId("properties");
		SignatureProperty text = properties.createSignatureProperty("signed at noon");
		// The element is created in the signer's own document; the xmlns attribute declares the ex
		// prefix on it.
		Element element = signer.toDocument().createElementNS("urn:example", "ex:place");
		element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ex", "urn:example");
		element.appendChild(signer.toDocument().createTextNode("Graz"));
		SignatureProperty place = properties.createSignatureProperty(element);
		place.setId("place");
		for (SignatureProperty property : new SignatureProperty[] { text, place }) {
			property.setTarget("#signature");
			properties.addSignatureProperty(property);
		}
		// From here the properties are frozen. The changed Id, the late property, the removal and
		// the new target of text are all expected to have no effect, as the parsed values show.
		Object object = signer.getSignature().createObject(properties);
		properties.setId("changed");
		assertEquals("properties", properties.getId());
		SignatureProperty late = properties.createSignatureProperty("added later");
		late.setTarget("#signature");
		assertNull(properties.addSignatureProperty(late));
		assertNull(properties.removeSignatureProperty(text));
		text.setTarget("#changed");
		// The Object is not yet added to the signature, so its Id, MimeType and Encoding set here
		// still take effect.
		object.setId("object");
		object.setMimeType("text/xml");
		object.setEncoding("UTF-8");
		signer.getSignature().addObject(object);
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		// These two references are added in this order and sign appends the properties reference
		// after them. The verifier therefore sees #place at index 0, #object at 1 and #properties
		// at 2.
		for (String[] uriType : new String[][] { { "#place", "SignatureProperty" }, { "#object", "Object" } }) {
			SignerReference reference = reference(signedInfo, uriType[0], uriType[1]);
			reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
			signedInfo.addReference(reference);
		}
		String xml = sign(signer, reference(signedInfo, "#properties", "SignatureProperties"), true);

		VerifierSignature signature = verifier(xml, BASE_).getSignature();
		signature.verify();
		VerifierReference[] references = signature.getVerifierSignedInfo().getVerifierReferences();
		SignatureProperty[] parsed = references[2].dereferenceSignatureProperties().getSignatureProperties();
		assertEquals(2, parsed.length);
		// Still "#signature", although the target of text was set to "#changed" after the freeze.
		assertEquals("#signature", parsed[0].getTarget());
		assertEquals("signed at noon", parsed[0].toElement().getTextContent());
		assertEquals("#signature", parsed[1].getTarget());
		assertEquals("place", references[0].dereferenceSignatureProperty().getId());
		assertEquals("Graz", references[0].dereferenceSignatureProperty().toElement().getTextContent());
		Object parsedObject = references[1].dereferenceObject();
		assertEquals("object", parsedObject.getId());
		assertEquals("text/xml", parsedObject.getMimeType());
		assertEquals("UTF-8", parsedObject.getEncoding());
	}

	/**
	 * The getter's result must be an InputStream; it is read whole and decoded as UTF-8.
	 */
	static String read(java.lang.Object stream) throws Exception
	{
		return new String(((InputStream)stream).readAllBytes(), "UTF-8");
	}

	/** Sets the data as explicit data of the type; getExplicitData gives it back. */
	static void setExplicitData(Reference reference, String data, boolean type) throws Exception
	{
		// The boolean picks the slot, raw data or digest input; reading back the same slot must
		// give the same text.
		reference.setExplicitData(new ByteArrayInputStream(data.getBytes("UTF-8")), type);
		assertEquals(data, read(reference.getExplicitData(type)));
	}

	/**
	 * Supplies the explicit data to the two references of the signature (raw data, base64 encoded
	 * twice, and a digest input) and checks the data after the first transform and the digest input.
	 */
	static Reference[] supplyExplicitData(Signature signature, String data) throws Exception
	{
		// signedInfo_ is read through the Signature base type, so this works on the signer's
		// signature and on the parsed one alike. The references come back in the order they were
		// added.
		Reference[] references = (Reference[])signature.signedInfo_.getSignerReferences();
		setExplicitData(references[0], data, SignerReference.EXPLICITDATATYPE_RAW_);
		setExplicitData(references[1], "digest input", SignerReference.EXPLICITDATATYPE_DIGESTINPUT_);
		// processTransforms(1, false) stops after the first transform, so this is the raw data
		// after one Base64 decode.
		assertEquals("c2lnbmVkIGRhdGE=", read(references[0].processTransforms(1, false)));
		// After this the digest-input slot of reference 0 holds the output of both Base64 decodes,
		// "signed data".
		signature.computeDigestInputs();
		assertEquals("signed data", read(references[0].getExplicitData(
			SignerReference.EXPLICITDATATYPE_DIGESTINPUT_)));
		return references;
	}

	@Test
	void explicitDataIsSignedAndVerified() throws Exception
	{
		Signer signer = new Signer(BASE_);
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		SignerReference raw = reference(signedInfo, "data.b64", null);
		raw.insertTransformAt(new TransformImplBase64Decode(), 0);
		raw.insertTransformAt(new TransformImplBase64Decode(), 1);
		SignerReference digestInput = reference(signedInfo, "data.txt", null);
		for (SignerReference reference : new SignerReference[] { raw, digestInput }) {
			reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
			signedInfo.addReference(reference);
		}
		supplyExplicitData((Signature)signer.getSignature(), "YzJsbmJtVmtJR1JoZEdFPQ==");
		String xml = sign(signer, digestInput, true);

		// The parsed signature is given the same explicit data before verify, as the signer was
		// before sign.
		Signature signature = (Signature)verifier(xml, BASE_).getSignature();
		Reference[] references = supplyExplicitData(signature, "YzJsbmJtVmtJR1JoZEdFPQ==");
		signature.verify();
		// The digest of the raw reference must be SHA-1 of its digest input "signed data". The
		// verifier's calculated digests must equal the signer's.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("signed data".getBytes("UTF-8")),
			raw.getCalculatedDigest());
		assertArrayEquals(raw.getCalculatedDigest(), references[0].getCalculatedDigest());
		assertArrayEquals(digestInput.getCalculatedDigest(), references[1].getCalculatedDigest());

		// a node set as explicit data is canonicalized before it is digested
		Element a = (Element)DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream("<a><b/></a>"
			.getBytes("UTF-8")), null, DOMUtils.VALIDATION_NO_, null, null).getDocumentElement();
		// The node list holds the root a and its child b. With zero transforms,
		// processTransforms(0, true) yields the digest bytes. Canonical XML writes the empty b as
		// <b></b>, so the digest equals SHA-1 of "<a><b></b></a>".
		digestInput.setExplicitData(DOMUtils.listToNodeList(List.of(a, a.getFirstChild())),
			SignerReference.EXPLICITDATATYPE_RAW_);
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("<a><b></b></a>".getBytes("UTF-8")),
			(byte[])digestInput.processTransforms(0, true));
	}

	@Test
	void removedPartsLeaveAVerifyingSignatureAndAddedPartsStayUnchanged() throws Exception
	{
		Signer signer = new Signer(BASE_);
		Object kept = addObject(signer, "kept", "kept");
		Object removed = addObject(signer, "removed", "removed");
		// kept was already added, so this Id change is expected to be ignored.
		kept.setId("changed");
		assertEquals("kept", kept.getId());
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		SignerReference other = reference(signedInfo, "#removed", null);
		other.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signedInfo.addReference(other);
		// Each removal returns the very instance added; neither the reference nor the Object shows
		// up in the parsed signature.
		assertSame(other, signedInfo.removeReference(other));
		assertSame(removed, signer.getSignature().removeObject(removed));
		SignerReference reference = reference(signedInfo, "#kept", null);
		// Transforms are inserted at 0, 1 and 2, then removed at 2 and at 0. This leaves only the
		// canonical XML transform, which the verifier checks.
		reference.insertTransformAt(new TransformImplEnvelopedSignature(), 0);
		reference.insertTransformAt(new TransformImplCanonicalXML(), 1);
		reference.insertTransformAt(new TransformImplBase64Decode(), 2);
		reference.removeTransformAt(2);
		reference.removeTransformAt(0);
		String xml = sign(signer, reference, true);

		VerifierSignature signature = verifier(xml, BASE_).getSignature();
		signature.verify();
		assertEquals(1, signature.getObjects().length);
		VerifierReference[] references = signature.getVerifierSignedInfo().getVerifierReferences();
		assertEquals(1, references.length);
		assertEquals(1, references[0].getTransforms().length);
		assertTrue(references[0].getTransforms()[0] instanceof TransformImplCanonicalXML);
	}
}
