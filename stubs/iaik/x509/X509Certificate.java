package iaik.x509;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

// Stand-in for the maker's crypto toolkit (not the real one): an X.509 certificate read from a
// stream, every method handed on to the certificate of the JDK's CertificateFactory.

public class X509Certificate extends java.security.cert.X509Certificate {
	protected java.security.cert.X509Certificate cert_;

	public X509Certificate(InputStream in) throws CertificateException {
		this.cert_ = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		this.cert_.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		this.cert_.checkValidity(date);
	}

	public int getVersion() {
		return this.cert_.getVersion();
	}

	public BigInteger getSerialNumber() {
		return this.cert_.getSerialNumber();
	}

	/**
	 * Issuer and subject come back as the JDK certificate's Principal objects, not as the
	 * toolkit's iaik.asn1.structures.Name; the stub's Name.equals compares by DN against any
	 * Principal, so comparisons still match.
	 */
	public Principal getIssuerDN() {
		return this.cert_.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return this.cert_.getSubjectDN();
	}

	public Date getNotBefore() {
		return this.cert_.getNotBefore();
	}

	public Date getNotAfter() {
		return this.cert_.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return this.cert_.getTBSCertificate();
	}

	public byte[] getSignature() {
		return this.cert_.getSignature();
	}

	public String getSigAlgName() {
		return this.cert_.getSigAlgName();
	}

	public String getSigAlgOID() {
		return this.cert_.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return this.cert_.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return this.cert_.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return this.cert_.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return this.cert_.getKeyUsage();
	}

	public int getBasicConstraints() {
		return this.cert_.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return this.cert_.hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return this.cert_.getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return this.cert_.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return this.cert_.getExtensionValue(oid);
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return this.cert_.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		this.cert_.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		this.cert_.verify(key, sigProvider);
	}

	public PublicKey getPublicKey() {
		return this.cert_.getPublicKey();
	}

	public String toString() {
		return this.cert_.toString();
	}
}
