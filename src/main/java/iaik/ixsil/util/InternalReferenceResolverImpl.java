package iaik.ixsil.util;

import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides the implementation of an internal reference resolver.<br>
 * The main responsibility of this resolver is to retrieve the referenced element out of
 * the document in which the URI is located.
 */
public class InternalReferenceResolverImpl
	implements InternalReferenceResolverInterface
{	
	/** A class constant specifying the kind of NodeList, which should be returned in
	 * <tt>resolve</tt>.
	 */
	public static final int FLAT_RESULT_ = 1;
	
	/** A class constant specifying the kind of NodeList, which should be returned in
	 * <tt>resolve</tt>.
	 */
	public static final int FOREST_RESULT_ = 2;
	
	/** This constant contains the XPath expression to select all children of the
	 * root node. 
	 */
	protected static final String XPATHEXPR_ALLCHILDREN_ = "/child::node()";

	/**
	 * Resolves the reference as a flat list of nodes.
	 * @return the resolved reference as a flat list of nodes 
	 * @exception InternalReferenceResolverException
	 */
	public NodeList resolve(URI uri, Document xmlDocumentOM, NodeList ownerNodeList)
		throws InternalReferenceResolverException
	{
		// Same as resolve with FLAT_RESULT_.
		return resolve(uri, xmlDocumentOM, ownerNodeList, FLAT_RESULT_);
	}
	
	/**
	 * Resolves the reference as a forest of nodes.
	 * @return the resolved reference as a quasi forest of nodes 
	 * @exception InternalReferenceResolverException
	 */
	public NodeList resolveForest(URI uri, Document xmlDocumentOM, NodeList ownerNodeList)
		throws InternalReferenceResolverException
	{
		return resolve(uri, xmlDocumentOM, ownerNodeList, FOREST_RESULT_);
	}
	
	/**
	 * <tt>uri</tt> and <tt>xmlDocumentOM</tt> must not be null, otherwise an
	 * IllegalArgumentException is thrown.<br>
	 * Only empty URIs and same-document references are accepted.
	 * @return the resolved reference 
	 * @exception InternalReferenceResolverException
	 */
	protected NodeList resolve(URI uri, Document xmlDocumentOM, NodeList ownerNodeList, int resultType)
		throws InternalReferenceResolverException
	{
		Utils.checkArgForNull(uri, "uri");
		Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");
	
		try
		{
			// Only "" and pure reference URIs can be resolved internally.
			if((!uri.isEmpty() && !uri.isReference()))
			{
				Object[] exceptionArgs = {uri.toString()};
				throw new InternalReferenceResolverException("InternalReferenceResolver.01",
				                                             exceptionArgs);
			}
			else if(uri.isEmpty() || uri.getReference().equals("xpointer(/)"))
			{	
				// Whole-document case: the reference is "" or "#xpointer(/)".
				XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
				NodeList resultList = null;				
				String xpathExpr = null;
				
				// A flat result selects all nodes including attributes and namespaces,
				// a forest result only the children of the root node.
				if(resultType == FLAT_RESULT_)
					xpathExpr = "(.//. | .//@* | .//namespace::*)";
					
				else
					xpathExpr = XPATHEXPR_ALLCHILDREN_;
				
				xpathUtils.setupContext(xpathExpr, xmlDocumentOM.getDocumentElement(), null, null);
				resultList = xpathUtils.selectNodeSet(xmlDocumentOM);
			
				// This is not a whole document reference but just something like "".
				// Thus we have to take all nodes except Comments into calculation.
				if(uri.isEmpty())
				{
					// We treat all nodes except of comments as to be digested.
					ArrayList returnedNodes = new ArrayList();
					Node currentNode = null;
					short currentNodeType;
				
					// Filtering keeps the order of the XPath result.
					for(int counter = 0; counter < resultList.getLength(); counter++)
					{
						currentNode = resultList.item(counter);
						currentNodeType = currentNode.getNodeType();
													
						if(!(currentNodeType == Node.COMMENT_NODE))
							returnedNodes.add(currentNode);
					}
					returnedNodes.trimToSize();
				
					resultList = DOMUtils.listToNodeList(returnedNodes);
				}			
	
				// A URI with a whole document reference is very simple to handle.
				return resultList;
			}
			else
			{
				XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
				NodeList resultList = null;				
				String xpathExpr = null;
				// A bare name such as "#sig1" is used directly as the ID value.
				String idValue = uri.getReference();
				
				// Check whether this is just a XPointer which we have to resolve
				// or whether we can only handle it as if it were a plain XPath expression.
				if(uri.getReference().startsWith("xpointer(id("))
				{
					// Strips "xpointer(id(" plus the opening quote, and the closing quote plus
					// "))". For example, "xpointer(id('sig1'))" has length 20, so substring(13,
					// 17) gives "sig1". Either quote character works, but a form without quotes
					// loses one character at each end.
					idValue = uri.getReference().substring(("xpointer(id(").length() + 1,
					                                                uri.getReference().length() -3);						
				}				
				
				// The ID is turned into a proper XPath literal, so a quote inside it cannot end
				// the literal early and change the expression.
				xpathExpr = "id(" + toXPathStringLiteral(idValue) + ")";
	
				xpathUtils.setupContext(xpathExpr, xmlDocumentOM.getDocumentElement(), null, null);		
				Element referencedElement = xpathUtils.selectElement(xmlDocumentOM.getDocumentElement());
	
				if(resultType == FLAT_RESULT_)
				{				
					xpathExpr =	"(.//. | .//@* | .//namespace::*)";		
					xpathUtils.setupContext(xpathExpr, referencedElement, null, null);
					// The flat result is the referenced subtree with its attribute and namespace
					// nodes.
					resultList = xpathUtils.selectNodeSet(referencedElement);
					
					// In case of a "real" xpointer we have to add all nodes.
					if(uri.getReference().startsWith("xpointer(id("))
						return resultList;
				
					// We treat all nodes except of comments as to be digested.
					ArrayList returnedNodes = new ArrayList();
					Node currentNode = null;
					short currentNodeType;
			
					for(int counter = 0; counter < resultList.getLength(); counter++)
					{
						currentNode = resultList.item(counter);
						currentNodeType = currentNode.getNodeType();
												
						if(currentNodeType == Node.COMMENT_NODE)
							continue;

						returnedNodes.add(currentNode);
					}
					returnedNodes.trimToSize();
						
					return DOMUtils.listToNodeList(returnedNodes);
				}			
				else
				{
					// The forest result holds only the referenced element itself; its descendants
					// are not listed separately.
					ArrayList resultArrayList = new ArrayList();
					
					resultArrayList.add(referencedElement);
					return DOMUtils.listToNodeList(resultArrayList);
				}
			}
		
		}		
		catch(Exception exc)
		{
			// Exceptions raised above are rethrown as they are, so the ".01" code is not wrapped
			// into ".02".
			if(exc instanceof InternalReferenceResolverException)
				throw (InternalReferenceResolverException)exc;
				
			Object[] exceptionArgs = {uri};
			throw new InternalReferenceResolverException("InternalReferenceResolver.02", 
			                                             exceptionArgs, exc);
		
		}
	}
	
	/**
	 * Builds an XPath 1.0 string literal denoting exactly <tt>value</tt>.
	 */
	private static String toXPathStringLiteral(String value)
	{
		// XPath 1.0 literals have no escape mechanism, so the delimiter must be a quote that does
		// not occur in value.
		if(value.indexOf('\'') == -1)
			return "'" + value + "'";
		
		if(value.indexOf('"') == -1)
			return "\"" + value + "\"";
		
		// Only reached when value holds both kinds of quote, so concat always gets at least three
		// arguments. For example, a'b"c gives concat('a', "'", 'b"c').
		StringBuffer buffer = new StringBuffer("concat(");
		int start = 0;
		int quote;
		
		while((quote = value.indexOf('\'', start)) != -1)
		{
			buffer.append('\'').append(value.substring(start, quote)).append("', \"'\", ");
			start = quote + 1;
		}
		buffer.append('\'').append(value.substring(start)).append("')");
		
		return buffer.toString();
	}
}
