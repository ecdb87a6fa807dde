package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.ExternalReferenceResolverImpl;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.InternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPointerReferenceResolver;

/**
 * Bundles the base URI with the resolvers for same-document and external references.
 */
public class URIResolverParameters
{
    protected URI baseURI_;
    protected InternalReferenceResolverInterface internalRefResolver_;
    protected ExternalReferenceResolverInterface externalRefResolver_;

    public URIResolverParameters(URI baseURI)
    {
        try {
            baseURI_ = baseURI;

            // A null base URI is replaced by a fixed file URI, so this constructor never leaves
            // baseURI_ null.
            if (baseURI_ == null) {
                baseURI_ = new URI("file:dummy");
            }

            internalRefResolver_ = new XPointerReferenceResolver();
            externalRefResolver_ =
                    new ExternalReferenceResolverImpl(baseURI_);
        }
        catch (Exception exc) {
            // Construction failures surface as an unchecked IXSILRuntimeException.
            throw new IXSILRuntimeException("IXSILRuntime.01", exc);
        }
    }


    /**
     * Creates a copy sharing the base URI and the resolvers of the given parameters.
     *
     * @param params the parameters to copy
     */
    public URIResolverParameters(URIResolverParameters params)
    {
        // The resolver objects are shared, not duplicated. A later setBaseURI on either instance
        // updates the shared external resolver, but not the other instance's baseURI_.
        baseURI_ = params.baseURI_;
        internalRefResolver_ = params.internalRefResolver_;
        externalRefResolver_ = params.externalRefResolver_;
    }


    /**
     * @return the <code>InternalReferenceResolverInterface</code> currently used
     * @see #setInternalReferenceResolver(InternalReferenceResolverInterface)
     */
    public InternalReferenceResolverInterface getInternalReferenceResolver()
    {
        return internalRefResolver_;
    }


    /**
     * @return the <code>ExternalReferenceResolverInterface</code> currently used
     * @see #setExternalReferenceResolver(ExternalReferenceResolverInterface)
     */
    public ExternalReferenceResolverInterface getExternalReferenceResolver()
    {
        return externalRefResolver_;
    }


    /**
     * @return the base URI provided at object construction or set via <code>setBaseURI</code>
     * @see #setBaseURI(URI)
     */
    public URI getBaseURI()
    {
        return baseURI_;
    }


    /**
     * Sets the <code>InternalReferenceResolverInterface</code> to be used by this
     * <code>URIResolverParameters</code>. The provided implementation must only
     * resolve URIs referencing elements within the same document.
     *
     * @param resolver the new internal <code>ds:Reference</code> resolver
     */
    public void setInternalReferenceResolver(InternalReferenceResolverInterface resolver)
    {
        Utils.checkArgForNull(resolver, "internalRefResolver");
        internalRefResolver_ = resolver;
    }


    /**
     * Sets the <code>ExternalReferenceResolverInterface</code> to be used by this
     * <code>URIResolverParameters</code>. The provided implementation must only
     * resolve URIs referencing objects that are not contained in the same document.
     *
     * @param resolver the new external <code>ds:Reference</code> resolver
     */
    public void setExternalReferenceResolver(ExternalReferenceResolverInterface resolver)
    {
        Utils.checkArgForNull(resolver, "externalRefResolver");
        externalRefResolver_ = resolver;
    }


    /**
     * Sets the base URI to be used by this <code>URIResolverParameters</code> for computing
     * absolute URIs.
     *
     * @param baseUri the new base URI
     */
    public void setBaseURI(URI baseUri)
    {
        Utils.checkArgForNull(baseUri, "baseURI");

        baseURI_ = baseUri;
        // Keeps the external resolver in step with baseURI_. Only the external resolver is told
        // about the new base.
        externalRefResolver_.setBaseURI(baseUri);
    }
}
