package iaik.ixsil.keyinfo.x509;

import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.util.Utils;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

/**
 * DTO for a X509SubjectName.
 */

public class X509SubjectName {

    /**
     * Subject name.
     */
    protected Name subjectName_;

    
    /**
     * Constructs the given certificate hint.
     */
    public X509SubjectName(String rfc2253Name)
        throws KeyProviderException {

		Utils.checkArgForNull(rfc2253Name, "subjectRFC2253Name");
		
		try {
            // A DN that cannot be parsed becomes KeyProvider.18.
            this.subjectName_ = Utils.xMLSignatureDNameString2Name(rfc2253Name);
		}
		catch (RFC2253NameParserException rfce) {			
			throw new KeyProviderException("KeyProvider.18", rfce);
	    }
    }
    
    
    /**
     * Gets the subject name.
     */   
    public Principal getSubjectName() {
    	
    	return this.subjectName_;
    }
    
    /**
     * Gets the subject name in RFC2253 DN-string syntax.
     */   
    public String getSubjectNameString() {
    	
    	// Rebuilt from the parsed Name rather than returning the original input string.
    	return Utils.name2XMLSignatureDNameString(this.subjectName_);
    }
    
    
}
