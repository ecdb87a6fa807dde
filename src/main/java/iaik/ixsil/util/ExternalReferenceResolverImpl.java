package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;
import java.net.URL;

/**
 * This class accepts all absolute URIs as well as resolves URIs relatively to the
 * location where the container document is located.
 */
public class ExternalReferenceResolverImpl
	implements ExternalReferenceResolverInterface
{
	/** The base of the document containing the URI to the external resource. */
	protected URI base_;
	
	/**
	 * This class accepts all absolute URIs as well as resolves URIs relatively to the
	 * location where the container document is located.
	 * @param base the location where the container document is located.
	 * @exception IllegalArgumentException if one of the following does occur:
	 *            1.<tt>base</tt> is null
	 * 		      2.<tt>base</tt> is not absolute
	 */
	public ExternalReferenceResolverImpl(URI base) throws IllegalArgumentException
	{
		Utils.checkArgForNull(base, "base");
		// checkArgForCondition throws when the condition is true, so a base without a scheme is
		// rejected here.
		Utils.checkArgForCondition("base", !base.isAbsolute());
		
		base_ = base;
	}
	
	/**
	 * This method resolves relative URI with the help of the <tt>base</tt> provided
	 * in the constructor. As with the constructor an IllegalArgumentException is thrown, if 
	 * <tt>uri</tt> is null.
	 * @return the input stream of the retrieved external ressource.
	 * @exception ExternalReferenceResolverException
	 */
	public InputStream resolve(URI uri) throws ExternalReferenceResolverException
	{
		Utils.checkArgForNull(uri, "uri");
		URI absoluteUri = null;
		
		try
		{	
			// The fragment is dropped before fetching, because it selects within the resource and
			// is not part of its location, e.g. "doc.xml#sig" is fetched as "doc.xml".
			absoluteUri = new URI(uri.getURIWithoutReference());
			// A uri that already has a scheme comes back unchanged; any other uri takes its
			// scheme, authority and path from base_.
			absoluteUri = URI.absolutizeURI(base_, absoluteUri);
		}
		catch(Exception exc)
		{
			Object[] exceptionArgs = {base_.toString(), uri.toString()};	
			throw new ExternalReferenceResolverException("ExternalReferenceResolver.01", 
			                                             exceptionArgs, exc);
		}		
		
		InputStream result = null;
		
		try
		{
			URL url = new URL(absoluteUri.toString());
			// The returned stream is open and belongs to the caller, who must close it.
			result = url.openStream();
		}
		catch(Exception exc)
		{
			Object[] exceptionArgs = {absoluteUri.toString()};
			throw new ExternalReferenceResolverException("ExternalReferenceResolver.02", 
			                                             exceptionArgs, exc);
		}		
		
		return result;
	}
	
	/**
	 * This method sets the new location where the container document is placed.
	 * @param base the new location where the container document is placed.
	 * @exception IllegalArgumentException if <tt>base</tt> is null.
	 */
	public void setBaseURI(URI base)
		throws IllegalArgumentException
	{
		// Only null is rejected here; unlike in the constructor, a base without a scheme is
		// accepted.
		Utils.checkArgForNull(base, "baseURI");
		base_ = base;
	}
}
