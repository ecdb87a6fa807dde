/*
 * Creates RSA, DSA and CA key pairs, a CA certificate, a signer certificate and a CRL. It then
 * signs a ds:Object with KeyInfo from different key providers and checks that verification finds
 * the right key. sign takes a Providers callback because providers must be created on the signer's
 * own document, which exists only inside sign. It serializes the signature, and verifier parses it
 * back. The static keys, certificates and CRL are made once in createKeysAndCertificates and
 * shared by all tests. x509Data, issuerSerial and subjectName build X509Data hints about cert_,
 * and messageId reads the innermost exception id.
 */
package iaik.ixsil.keyinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.core.Verifier;
import iaik.ixsil.core.VerifierSignature;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod;
import iaik.ixsil.keyinfo.retrieval.RetrievalMethod;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509IssuerSerial;
import iaik.ixsil.keyinfo.x509.X509SKI;
import iaik.ixsil.keyinfo.x509.X509SubjectName;
import iaik.ixsil.keyinfo.x509.X509TrustManagerDummyImpl;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs with KeyInfo written by KeyManagerImpl and its key providers, then verifies the serialized
 * and parsed signature with the key found by the verifying key manager.
 */
class KeyInfoTest
{
	static final String DS_ = "http://www.w3.org/2000/09/xmldsig#";

	/**
	 * rsa_ signs the data and owns cert_; ca_ signs both certificates and the CRL; dsa_ is used
	 * only in the DSA KeyValue case.
	 */
	static KeyPair rsa_, dsa_, ca_;

	static X509Certificate caCert_, cert_;

	static X509CRL crl_;

	/**
	 * Creates the key providers on the document the Signer built, so the KeyInfo elements they
	 * write belong to that document.
	 */
	interface Providers
	{
		KeyProviderInterface[] create(Document document) throws Exception;
	}

	@BeforeAll
	static void createKeysAndCertificates() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		rsa_ = generator.generateKeyPair();
		// ca_ must exist before certificate is called, since every certificate is signed with its
		// private key.
		ca_ = generator.generateKeyPair();
		generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		dsa_ = generator.generateKeyPair();

		X500Principal caName = new X500Principal("CN=Test CA,O=Example");
		// CA certificate with serial 1, issued under its own name and marked as a CA.
		caCert_ = certificate(caName, ca_, BigInteger.ONE, new BasicConstraints(true));
		// Signer certificate with serial 7 for the rsa_ public key.
		cert_ = certificate(new X500Principal("CN=Signer,O=Example"), rsa_, BigInteger.valueOf(7),
			new BasicConstraints(false));
		X509V2CRLGenerator crl = new X509V2CRLGenerator();
		crl.setIssuerDN(caName);
		crl.setThisUpdate(new Date());
		// 86400000 ms is one day, so the CRL stays current during the run.
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		// The CRL revokes serial 10 only, so neither certificate (serials 1 and 7) is listed.
		crl.addCRLEntry(BigInteger.TEN, new Date(), 0);
		crl.setSignatureAlgorithm("SHA256withRSA");
		crl_ = crl.generate(ca_.getPrivate());
	}

	static X509Certificate certificate(X500Principal subject, KeyPair keyPair, BigInteger serial,
		BasicConstraints constraints) throws Exception
	{
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(serial);
		// Every certificate gets the CA name as issuer and, at the end, the CA's signature, so
		// caCert_ is self-issued.
		generator.setIssuerDN(new X500Principal("CN=Test CA,O=Example"));
		generator.setSubjectDN(subject);
		// Valid from one minute back to one day ahead.
		generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlgorithm("SHA256withRSA");
		// All extensions are non-critical. A CA also gets key usage for signing certificates and
		// CRLs. An end entity gets a subject key identifier made of the serial's bytes, {7} for
		// cert_.
		generator.addExtension("2.5.29.19", false, constraints);
		if (constraints.isCA())
			generator.addExtension("2.5.29.15", false, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		else
			generator.addExtension("2.5.29.14", false, new SubjectKeyIdentifier(serial.toByteArray()));
		return generator.generate(ca_.getPrivate());
	}

	/** Signs a ds:Object with Id "data" (text, or a copy of content) and the providers' KeyInfo. */
	static String sign(URI baseURI, PrivateKey key, Element content, Providers providers) throws Exception
	{
		Signer signer = new Signer(baseURI);
		Document document = signer.toDocument();
		// Uses text content or a deep copy of content imported into the signer's document; the
		// import is needed when content belongs to another document.
		iaik.ixsil.core.Object object = content == null ? signer.getSignature().createObject("signed data")
			: signer.getSignature().createObject((Element)document.importNode(content, true));
		object.setId("data");
		signer.getSignature().addObject(object);
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		SignerReference reference = signedInfo.createReference();
		reference.setURI(new URI("#data"));
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
		signedInfo.addReference(reference);
		signedInfo.setCanonicalizationAlgorithm(new CanonicalizationAlgorithmImplCanonicalXML());
		SignatureAlgorithm algorithm;
		// The algorithm follows the key type; any key that is not RSA is cast to a DSA key.
		if (key instanceof RSAPrivateKey) {
			algorithm = new SignatureAlgorithmImplRSA();
			((SignatureAlgorithmImplRSA)algorithm).setSignerKey((RSAPrivateKey)key);
		} else {
			algorithm = new SignatureAlgorithmImplDSA();
			((SignatureAlgorithmImplDSA)algorithm).setSignerKey((DSAPrivateKey)key);
		}
		signedInfo.setSignatureAlgorithm(algorithm);
		KeyManagerImpl keyManager = new KeyManagerImpl(document);
		// Providers are added in the order the callback returns them.
		for (KeyProviderInterface provider : providers.create(document))
			keyManager.addKeyProvider(provider);
		signer.getSignature().setKeyManager(keyManager);
		signer.getSignature().sign();
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signer.toDocument()),
			new StreamResult(out));
		return out.toString();
	}

	static VerifierSignature verifier(String xml, URI baseURI) throws Exception
	{
		return new Verifier(new ByteArrayInputStream(xml.getBytes("UTF-8")), baseURI, "//ds:Signature",
			"ds " + DS_).getSignature();
	}

	static KeyProviderInterface keyValue(Document document, KeyPair keyPair)
	{
		KeyProviderImplKeyValue provider = new KeyProviderImplKeyValue(document);
		provider.setVerifierKey(keyPair.getPublic());
		return provider;
	}

	static KeyProviderInterface x509Data(Document document, java.lang.Object... hints) throws Exception
	{
		X509Data data = new X509Data();
		for (java.lang.Object hint : hints) {
			// Each hint is inserted at the current hint count, which appends it and keeps the
			// given order. Anything not matching the first four types is cast to X509SKI.
			if (hint instanceof X509Certificate)
				data.insertHintAt((X509Certificate)hint, data.getHintNumber());
			else if (hint instanceof X509CRL)
				data.insertHintAt((X509CRL)hint, data.getHintNumber());
			else if (hint instanceof X509IssuerSerial)
				data.insertHintAt((X509IssuerSerial)hint, data.getHintNumber());
			else if (hint instanceof X509SubjectName)
				data.insertHintAt((X509SubjectName)hint, data.getHintNumber());
			else
				data.insertHintAt((X509SKI)hint, data.getHintNumber());
		}
		KeyProviderImplX509Data provider = new KeyProviderImplX509Data(document);
		// The provider holds this single X509Data at index 0.
		provider.insertX509DataAt(data, 0);
		return provider;
	}

	static X509IssuerSerial issuerSerial() throws Exception
	{
		// The issuer name in its string form and serial 7 of cert_.
		return new X509IssuerSerial(cert_.getIssuerX500Principal().getName(), cert_.getSerialNumber());
	}

	static X509SubjectName subjectName() throws Exception
	{
		return new X509SubjectName(cert_.getSubjectX500Principal().getName());
	}

	static String messageId(Throwable exception)
	{
		// Follows wrapped throwables while they are IXSILExceptions and returns the id of the
		// deepest one, e.g. KeyManager.03 under a SignatureException.
		while (((IXSILException)exception).getWrappedThrowable() instanceof IXSILException)
			exception = ((IXSILException)exception).getWrappedThrowable();
		return ((IXSILException)exception).getMessageId();
	}

	@Test
	void keyValueOfRsaAndDsaKeyVerifies() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		// Each pair signs with its private key and puts its public key into the KeyValue.
		for (KeyPair keyPair : new KeyPair[] {rsa_, dsa_}) {
			// an X509Data provider holding nothing adds no child to the KeyInfo
			String xml = sign(baseURI, keyPair.getPrivate(), null, document -> new KeyProviderInterface[] {
				keyValue(document, keyPair), new KeyProviderImplX509Data(document)});
			verifier(xml, baseURI).verify();
		}
	}

	@Test
	void x509DataWithCertificateAndHintsVerifies() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		X509SKI ski = new X509SKI(cert_.getSerialNumber().toByteArray()); // the key identifier of cert_
		// the issuer's certificate comes first: the end entity's key must be the one used
		String xml = sign(baseURI, rsa_.getPrivate(), null, document -> new KeyProviderInterface[] {
			x509Data(document, caCert_, cert_, issuerSerial(), subjectName(), ski, crl_)});
		// The CRL lists serial 10, not cert_'s 7, so it does not revoke the key used.
		verifier(xml, baseURI).verify();
	}

	@Test
	void issuerSerialOrSubjectNameOnlyVerifiesWithCallersTrustManager() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		// Each run carries a single hint and no certificate, so the verifier's X509Data provider
		// must get cert_ from a trust manager.
		for (java.lang.Object hint : new java.lang.Object[] {issuerSerial(), subjectName()}) {
			String xml = sign(baseURI, rsa_.getPrivate(), null,
				document -> new KeyProviderInterface[] {x509Data(document, hint)});
			VerifierSignature signature = verifier(xml, baseURI);
			// The parsed key manager's first provider is the X509Data one; it gets the test's
			// trust manager before verify.
			KeyProviderImplX509Data provider = (KeyProviderImplX509Data)signature.getKeyManager()
				.getKeyProviders()[0];
			provider.setTrustManager(new X509TrustManagerDummyImpl() {
				public X509Certificate getCertificate(Principal issuer, BigInteger serial)
				{
					// Both names are rebuilt as X500Principal and compared with equals. Any other
					// issuer, serial or subject yields null.
					return new X500Principal(issuer.getName()).equals(cert_.getIssuerX500Principal())
						&& serial.equals(cert_.getSerialNumber()) ? cert_ : null;
				}

				public X509Certificate[] getCertificates(Principal subject)
				{
					return new X500Principal(subject.getName()).equals(cert_.getSubjectX500Principal())
						? new X509Certificate[] {cert_} : null;
				}
			});
			signature.verify();
		}
	}

	@Test
	void retrievalMethodToKeyValueInDocumentAndToRawCertificateFileVerifies(@TempDir Path dir) throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		// A throwaway signer's document, used only to have the KeyValue provider build a
		// ds:KeyValue element whose first child is ds:RSAKeyValue.
		Document scratch = new Signer(baseURI).toDocument();
		Element keyValue = ((KeyProviderImplKeyValue)keyValue(scratch, rsa_)).getKeyInfoSubelements()[0];
		// ds:RSAKeyValue has no Id: it is reached through the Id of the ds:Object holding it
		String xml = sign(baseURI, rsa_.getPrivate(), (Element)keyValue.getFirstChild(), document -> {
			// The RetrievalMethod points at the ds:Object with Id "data"; the XPath filter narrows
			// it to the ds:RSAKeyValue subtree.
			RetrievalMethod method = new RetrievalMethod(document, new URIResolverParameters(baseURI));
			method.setURI(new URI("#data"));
			method.setType(new URI(DS_ + "RSAKeyValue"));
			TransformImplXPath filter = new TransformImplXPath();
			filter.setXPath("ancestor-or-self::ds:RSAKeyValue");
			filter.addNSDeclaration("ds", new URI(DS_));
			method.insertTransformAt(filter, 0);
			KeyProviderImplRetrievalMethod provider = new KeyProviderImplRetrievalMethod(document);
			provider.insertRetrievalMethodAt(method, 0);
			return new KeyProviderInterface[] {provider};
		});
		VerifierSignature signature = verifier(xml, baseURI);
		signature.verify();
		// the key was read from a copy: the ds:Object still holds it
		assertEquals(1, signature.getObjects()[0].toElement().getElementsByTagNameNS(DS_, "RSAKeyValue").getLength());

		// The certificate's DER bytes are written beside the signature file, so "signer.der"
		// resolves against fileBaseURI.
		Files.write(dir.resolve("signer.der"), cert_.getEncoded());
		URI fileBaseURI = new URI(dir.resolve("signature.xml").toUri().toString());
		xml = sign(fileBaseURI, rsa_.getPrivate(), null, document -> {
			RetrievalMethod method = new RetrievalMethod(document, new URIResolverParameters(fileBaseURI));
			method.setURI(new URI("signer.der"));
			method.setType(new URI(DS_ + "rawX509Certificate"));
			KeyProviderImplRetrievalMethod provider = new KeyProviderImplRetrievalMethod(document);
			provider.insertRetrievalMethodAt(method, 0);
			return new KeyProviderInterface[] {provider};
		});
		verifier(xml, fileBaseURI).verify();
	}

	@Test
	void unhandledKeyInfoChildOrWrongKeyValueFails() throws Exception
	{
		URI baseURI = new URI("http://www.example.org/signature.xml");
		String unhandled = sign(baseURI, rsa_.getPrivate(), null, document -> {
			Element keyName = document.createElementNS(DS_, "ds:KeyName");
			keyName.setTextContent("signer");
			// A KeyValue provider that writes a ds:KeyName instead. The verifying key manager
			// rejects it, and the innermost id is KeyManager.03.
			return new KeyProviderInterface[] {new KeyProviderImplKeyValue(document) {
				public Element[] getKeyInfoSubelements()
				{
					return new Element[] {keyName};
				}
			}};
		});
		assertEquals("KeyManager.03", messageId(assertThrows(SignatureException.class,
			() -> verifier(unhandled, baseURI).verify())));

		// Signed with rsa_ while the KeyValue carries ca_'s public key, so the signature check
		// fails: Signature.10 on the outermost exception.
		String wrongKey = sign(baseURI, rsa_.getPrivate(), null,
			document -> new KeyProviderInterface[] {keyValue(document, ca_)});
		assertEquals("Signature.10", ((IXSILException)assertThrows(SignatureException.class,
			() -> verifier(wrongKey, baseURI).verify())).getMessageId());
	}
}
