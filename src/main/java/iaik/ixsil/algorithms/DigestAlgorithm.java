package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

/**
 * Abstract digest algorithm. A digest algorithm performs the digest operation on 
 * the inputted data.
 */
public abstract class DigestAlgorithm extends Algorithm
{
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
	/**
	 * The inputted data to be digested.
	 */
    protected InputStream input_;
    
//------------------------------------------------------------------------------
//Abstract Methods
//------------------------------------------------------------------------------
    /**
     * Perform the digest operation.
     * @return An input stream that contains the result of the digest function.
     * @throws AlgorithmException
     */
    public abstract InputStream digest() throws AlgorithmException;
    
    /**
     * Input an InputStream to be digested.
     * @param input The input stream that will be digested.
     */
    public void setInput(InputStream input)
    {
        // Only the stream reference is kept, and the digest reads it later.
        Utils.checkArgForNull(input, "input");
        this.input_ = input;
    }
}
