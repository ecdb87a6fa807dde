package iaik.ixsil.keyinfo.x509;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.util.Utils;
import iaik.utils.RFC2253NameParserException;

import java.math.BigInteger;
import java.security.Principal;

/**
 * DTO for a X509IssuerSerial.
 */

public class X509IssuerSerial {
    
    /**
     * Issuer name.
     */
    protected Name issuerName_;

    
    /**
     * Serial number used for identification.
     */
    protected BigInteger serialNumber_;

    
    /**
     * Constructs the given certificate hint, parsing the issuer name from XML-DSIG DN syntax.
     */
    public X509IssuerSerial(String rfc2253Name, BigInteger serialNumber)
        throws KeyProviderException {

		    Utils.checkArgForNull(rfc2253Name, "issuerRFC2253Name");
			Utils.checkArgForNull(serialNumber, "serialNumber");
			
			try {
	            // Converts the XML-DSIG DN string into a Name; a parse failure becomes
	            // KeyProvider.17 instead of escaping as a parser exception.
	            this.issuerName_ = Utils.xMLSignatureDNameString2Name(rfc2253Name);
			}
			catch (RFC2253NameParserException rfce) {
				
				throw new KeyProviderException("KeyProvider.17", rfce);
			}

			this.serialNumber_ = serialNumber;
    }
 
    
    /**
     * Gets the issuer name.
     */   
    public Principal getIssuerName() {
    	
    	return this.issuerName_;
    }
    
    /**
     * Gets the issuer name in RFC2253 DN-string syntax.
     */   
    public String getIssuerNameString() {
    	
    	// Rebuilt from the parsed Name, not the original string, so output text may differ from
    	// what was parsed.
    	return Utils.name2XMLSignatureDNameString(this.issuerName_);
    }
    
	/**
	 * Gets the serial number.
	 */   
	public BigInteger getSerialNumber() {
		
		return this.serialNumber_;
	}
}
