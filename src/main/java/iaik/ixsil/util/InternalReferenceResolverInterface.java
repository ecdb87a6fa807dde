package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Resolves same-document references against xmlDocumentOM instead of fetching an external
 * resource. Failures are reported as InternalReferenceResolverException.
 */
public interface InternalReferenceResolverInterface
{	
	/**
	 * This method resolves the internal reference and tries to retrieve the
	 * referenced value.
	 * @param uri the URI which should be resolved.
	 * @param xmlDocumentOM the the Dom of the XML document, which contains the nodes,
	 *        that should be used for resolution.
	 * @param ownerNodeList the {@link NodeList NodeList} which contains the nodes, which
	 *        are direct subnodes of the element which is the direct parent of the 
	 *        processed URI, <b>but excluding the container itself</b>.
	 * @return The retrieved elements, which are referred by <tt>uri</tt> appended
	 *         together to one single NodeList.
	 * @throws InternalReferenceResolverException
	 */
	public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList ownerNodeList)
		throws InternalReferenceResolverException;
}
