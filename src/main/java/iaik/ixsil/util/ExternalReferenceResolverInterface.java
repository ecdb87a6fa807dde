package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;

public interface ExternalReferenceResolverInterface
{	
	/**
	 * This method resolves the absolute or relative URI and tries to retrieve its data.
	 * A relative URI should in most cases be resolved relatively to the directory where
	 * the URI's container file is located.
	 * @param uri the absolute or relative URI.
	 * @return the input stream of the retrieved external ressource.
	 * @throws ExternalReferenceResolverException
	 */
	public InputStream resolve(URI uri) throws ExternalReferenceResolverException;
	
	/**
	 * Replaces the base against which later resolve calls interpret relative URIs.
	 */
	public void setBaseURI(URI baseURI);
}
