package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * This interface represents a trust manager. A trust
 * manager is handling the trusted certificates and certificate revocation list.
 */
public interface X509TrustManagerInterface {

  /**
   * This method stores X.509 certificates.
   * @param certificateArray - contains the certificates to be stored.
   * @throws X509TrustManagerException invalid X.509v3 certificates
   */
  public void putCertificates(X509Certificate[] certificateArray) throws X509TrustManagerException;

  /**
   * This method stores a revocation list of X.509 certificates.
   * @param crl CRL
   * @throws X509TrustManagerException invalid X.509v3 CRL
   */
  public void putCRL(X509CRL crl) throws X509TrustManagerException;

  /**
   * This method checks for the given certificate, whether it has
   * been trusted.
   * @param cert X.509 certificate
   * @return true if cert is trusted; otherwise false
   * @throws X509TrustManagerException error checking for trusted certificate
   */
  public boolean isTrusted(X509Certificate cert) throws X509TrustManagerException;


  /**
   * Searches for a certificate with the given issuer and serial number
   * which has been trusted.
   * @param issuer principal
   * @param serialNumber serial number
   * @return X.509 certificate; or null
   * @throws X509TrustManagerException error searching for trusted certificate
   */
  public X509Certificate getCertificate(Principal issuer, BigInteger serialNumber) throws X509TrustManagerException;

  /**
   * Gets the certificate with the subject key identifier.
   *
   * @param subjectKeyIdentifier subject key identifier of the certificate
   * @return X.509 certificate; null if not present
   * @throws X509TrustManagerException error searching for the certificate
   */
  public X509Certificate getCertificate(byte[] subjectKeyIdentifier) throws X509TrustManagerException;


  /**
   * Searches for certificates for the given subject which has been trusted.
   * @param subject subject principal
   * @return array of X.509 certificates where principal is subject
   * @throws X509TrustManagerException error searching for certificates
   */
  public X509Certificate[] getCertificates(Principal subject) throws X509TrustManagerException;


}
