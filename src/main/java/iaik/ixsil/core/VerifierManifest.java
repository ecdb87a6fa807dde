package iaik.ixsil.core;

/**
 * Interface representing the manifest structure of a XML signature.
 */
public interface VerifierManifest
{
    /**
     * @return the value of the <code>Id</code> attribute of the <code>ds:Manifest</code>
     *         element or <code>null</code> if no such attribute was present in the
     *         <code>ds:Manifest</code> element  
     */
    public String getId();

    
    /**
     * @return an array of <code>VerifierReference</code> objects containing
     *         the same number of items as there are <code>ds:Reference</code> children
     *         in the <code>ds:Manifest</code> element represented by this
     *        <code>Manifest</code> object
     */
    public VerifierReference[] getVerifierReferences();
}
