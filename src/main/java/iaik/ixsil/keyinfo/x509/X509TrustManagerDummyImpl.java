package iaik.ixsil.keyinfo.x509;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * This class is a dummy Trust manager that accepts every X509 based key. 
 */

public class X509TrustManagerDummyImpl implements X509TrustManagerInterface {
	
	/**
	 * Public constructor.
	 */
	public  X509TrustManagerDummyImpl()  {
	}
	
	/**
	 * Ignores the given certificates. 
	 */
	public void putCertificates(X509Certificate[] certs)  {
	
	}
	
	/**
	 * Ignores the given CRL. 
	 */
	public void putCRL(X509CRL cRL) {

	}
    
	/**
	 * Every certificate counts as trusted, so the first end-entity certificate found yields the
	 * key.
	 */
	public boolean isTrusted(X509Certificate cert) {
		return true;
	}
	
	/**
	 * Lookups find nothing here, so SKI, issuer/serial and subject-name hints never yield a key
	 * with this manager.
	 */
	public X509Certificate getCertificate(Principal issuer, BigInteger serialNumber)  {
		return null;
	}
	
	public X509Certificate getCertificate (byte[] sKI)  {
		return null;
	}
    
    public X509Certificate[] getCertificates(Principal subjectName) {
    	
    	return null;
    }
}
