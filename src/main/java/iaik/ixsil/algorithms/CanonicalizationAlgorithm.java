package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * Abstract canonicalization algorithm. A canonicalization algorithm performs 
 * canonicalization of a node set.
 */
public abstract class CanonicalizationAlgorithm extends Algorithm
{
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
    /**
     * The inputted NodeSet that should be canonicalized
     */
    protected NodeList inputNodeSet_;
    
//------------------------------------------------------------------------------
//Abstract Methods
//------------------------------------------------------------------------------
    /**
     * Perform canonicalization of a node set. 
     * @return An input stream that contains the canonical form of the outputted
     * NodeSet.
     * @throws AlgorithmException
     */
    public abstract InputStream canonicalize() throws AlgorithmException;
    
    /**
     * Input a node set to be canonicalized
     * @param inputNodeSet The node set to be canonicalized
     */
    public void setInput(NodeList inputNodeSet)
    {
        // A null node set is rejected, but an empty NodeList is accepted as is.
        Utils.checkArgForNull(inputNodeSet, "input");
        this.inputNodeSet_ = inputNodeSet;
    }
}
