package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

/**
 * Abstract signature algorithm. A signature algorithm performs the signature 
 * creation or signature verification operation on the inputted data.
 */
public abstract class SignatureAlgorithm extends Algorithm
{
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
	/**
	 * The inputted data to be signed or verified.
	 */
    protected InputStream input_;
    
    /**
     * The provider name of the JCE implementation to use, or null if no
     * specific provider is set.
     */
    protected String jCEProviderName_;
    
//------------------------------------------------------------------------------
//Abstract Methods
//------------------------------------------------------------------------------
    /**
     * Set the key used to perform verification.
     * @param key The key to be used to perform verification. 
     * @throws AlgorithmException
     */
    public abstract void setVerifierKey(Key key) throws AlgorithmException;
    
    /**
     * Check whether a key is set for verifying signatures, or whether it has
     * still to be set.
     * @return false if a verifierKey is set, true if a verifier key has still
     * to be set.
     * @see #setVerifierKey(Key)
     */
    public abstract boolean verifierKeyUnknown();
    
    /**
     * Creates a signature for the input of this SignatureAlgorithm.
     * @return An input stream that contains the result of the signing operation.
     * @throws AlgorithmException
     */
    public abstract InputStream sign() throws AlgorithmException;
    
    /**
     * Verifies the signature using this signature algorithm. The method takes
     * an input stream as parameter, which contains the signature. The signature
     * algorithm then performs the verification and returns the result as
     * a boolean value to the user.
     * @param signature The signature to check.
     * @return whether the signature is valid (true) or not (false)
     * @throws AlgorithmException
     */
    public abstract boolean verify(InputStream signature) throws AlgorithmException;
    
    /**
     * Input an InputStream whose signature should be created, or whose signature
     * should be checked.
     * @param input The data that should be signed or whose signature should be 
     * checked.
     */
    public void setInput(InputStream input)
    {
        // Only the stream reference is kept, and sign or verify consume it later.
        Utils.checkArgForNull(input, "input");
        this.input_ = input;
    }
    
    /**
     * Set the name of the provider that supplies a JCE implementation that
     * shall be used to perform the signature operation. If providerName is null,
     * the provider name is reset. Otherwise the provider must be installed.
     * @param providerName The name of the JCE provider to use.
     * @throws AlgorithmException if no installed provider has the given name
     */
    public void setJCEProviderName(String providerName) throws AlgorithmException
    {
        // Null clears the setting, so the default provider choice applies again.
        if (providerName == null)
        {
            this.jCEProviderName_ = null;
            return;
        }
        
        // The match is exact and case-sensitive against the currently installed providers. A
        // provider installed later must be set again.
        Provider[] providers = Security.getProviders();
        for (int i=0; i < providers.length; ++i)
        {
            // On a match the method returns at once, so duplicate names cause no extra work.
            if (providers[i].getName().equals(providerName))
            {
                this.jCEProviderName_ = providerName;
                return;
            }
        }
        // provider not found
        throw new AlgorithmException("Algorithm.48", new Object[]{providerName});
    }
}
