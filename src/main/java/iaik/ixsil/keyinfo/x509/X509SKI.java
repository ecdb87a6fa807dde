package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

/**
 * DTO for a X509SKI.
 */

public class X509SKI {
    
    /**
     * Subject key identifier value.
     */
    protected byte[] sKIValue_;

    
    /**
     * Constructs the given certificate hint.
     */
    public X509SKI(byte[] sKIValue) {

		Utils.checkArgForNull(sKIValue, "sKIValue");

        // Stores the caller's array itself; later changes to it show through getSKIValue.
        this.sKIValue_ = sKIValue;
    }
    
    
    /**
     * Gets SKI value.
     */   
    public byte[] getSKIValue() {
    	
    	return this.sKIValue_;
    }
}
