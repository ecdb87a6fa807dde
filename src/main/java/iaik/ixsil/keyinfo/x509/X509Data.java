package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * This class contains the hints (CRLs, certificates, SKIs, issuer/serial pairs and subject names)
 * of a KeyInfo/X509Data element, in insertion order. 
 */

public class X509Data {


    /**
     * Container of Hints.
     */
    protected Vector certificateHints_;
    
    
    /**
     * Public constructor.
     */
    public X509Data() {

        // Hints are limited to the five types the insertHintAt overloads accept;
        // getKeyInfoSubelements depends on this.
        certificateHints_ = new Vector();
    }
    
    
    /**
     * Inserts a X509CRL at position position.
     */
    public X509CRL insertHintAt(X509CRL cRL, int position) {

        Utils.checkArgForNull(cRL, "cRL");

        // Valid positions are 0 to size inclusive; size appends at the end.
        Utils.checkArgForCondition("position", position < 0 || position > certificateHints_.size());

        certificateHints_.insertElementAt(cRL, position);

        return cRL;
    }



    /**
     * Inserts a X509Certificate at position position.
     */
    public X509Certificate insertHintAt(X509Certificate cert, int position) {

		Utils.checkArgForNull(cert, "certificate");

		Utils.checkArgForCondition("position", position < 0 || position > certificateHints_.size());

        certificateHints_.insertElementAt(cert, position);

        return cert;
    }



    /**
     * Inserts a X509SKI at position position.
     */
    public X509SKI insertHintAt(X509SKI sKI, int position) {

		Utils.checkArgForNull(sKI, "subjectKeyIdentifier");

		Utils.checkArgForCondition("subjectKeyIdentifier", position < 0 || position > certificateHints_.size());

        certificateHints_.insertElementAt(sKI, position);

        return sKI;
    }



    /**
     * Inserts a X509IssuerSerial at position position.
     */
    public X509IssuerSerial insertHintAt(X509IssuerSerial iSN, int position) {

		Utils.checkArgForNull(iSN, "issuerSerial");

		Utils.checkArgForCondition("issuerSerial", position < 0 || position > certificateHints_.size());

        certificateHints_.insertElementAt(iSN, position);

        return iSN;
    }



    /**
     * Inserts a X509SubjectName at position position.
     */
    public X509SubjectName insertHintAt(X509SubjectName sN, int position) {

		Utils.checkArgForNull(sN, "subjectName");

		Utils.checkArgForCondition("subjectName", position < 0 || position > certificateHints_.size());
        
        certificateHints_.insertElementAt(sN, position);

        return sN;
    }



    /**
     * Gets info at given position.
     */
    public Object getHintAt(int position) {

		// Valid positions are 0 to size-1.
		Utils.checkArgForCondition("position", position < 0 || position >= certificateHints_.size());

        return certificateHints_.get(position);
    }


        
    /**
     * Removes hint at position.
     * @return the removed hint. 
     */
    public Object removeHintAt(int position) {
		
    	Utils.checkArgForCondition("position", position < 0 || position >= certificateHints_.size());
		
        // Removing the last hint leaves an empty X509Data, which insertX509DataAt of the provider
        // would refuse.
        return certificateHints_.remove(position);
    }


    
    /**
     * Returns the number of CRLs, Certificates, SKIs etc. in the current instance.
     */
    public int getHintNumber() {

        // Counts hints of every type together; getKeyInfoSubelements and getVerifierKey index with
        // it.
        return certificateHints_.size();
    }
    
    
}
