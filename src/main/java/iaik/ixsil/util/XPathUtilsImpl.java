package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation with the Apache XPath implementation
 *
 */

public class XPathUtilsImpl extends XPathUtilsInterface {
        
    /**
     * All three fields are replaced by setupContext and must be set before any select method.
     * Without it, xPath_ is null and the resulting NullPointerException is wrapped as
     * XPathUtils.02.
     */
    protected XPathContext xPathContext_;

    protected PrefixResolver prefixResolver_;

    protected XPath xPath_;

     /**
     * Sets up context to allow performing XPath evaluations.
     *
     * @param xPathExpr XPath expression to evaluate
     *
     * @param xPathContextNode the node used to resolve namespace prefixes
     *  within <code>xPathExpr</code>.
     *
     * @param additionalNSPrefixes a String containing whitespace separated pairs
     *  prefix and associated namespace that is used within <code>xPathExpr</code>.
     *
     * @param hereNodes  NodeList containing the here() function's node-set; 
     */
    public void setupContext(String xPathExpr, 
                             Node xPathContextNode,
                             String additionalNSPrefixes, 
                             NodeList hereNodes) throws XPathUtilsException {
        Utils.checkArgForNull(xPathExpr, "xPathExpr");
        try {

            // substitute every occurrence of 'here()' in xPathExpr by 'iaik-java-extension:here()'
            xPathExpr = Utils.searchReplace(xPathExpr, "here()", "iaik-java-extension:here()");
            
            // build an instance of extension provider to support the "here" function
            XPathUtilsXPathContextOwner xPathUtilsXPathContextOwner = new XPathUtilsXPathContextOwner();
            // The owner is the extension provider; the context routes calls to extension
            // functions, including here(), to it.
            this.xPathContext_ = new XPathContext(xPathUtilsXPathContextOwner);
            if (hereNodes == null) {
                // With no here nodes, here() yields an empty node-set instead of failing.
                hereNodes = DOMUtils.listToNodeList(new ArrayList(1)); // empty NodeList
            }
            XObject hereResult = XObject.create(hereNodes, xPathContext_);
            // Must be set before evaluation, since extFunction returns this object.
            xPathUtilsXPathContextOwner.setHereResult(hereResult);

            // Prefixes are resolved when the expression is compiled below, so the resolver must
            // exist first.
            this.prefixResolver_ = new IXSILPrefixResolver(this, xPathContextNode, additionalNSPrefixes);

            this.xPath_ = new XPath(xPathExpr, null, prefixResolver_, XPath.SELECT, null); 

        } catch (Exception e) {
            // Odd prefix/namespace token counts from the resolver are also wrapped here.
            throw new XPathUtilsException("XPathUtils.01", e);
        }
    }


    /**
     * Evaluates the XPath expression passed by <code>setupContext(...)</code> 
     * to a NodeList.
     *
     * @param xPathContextNode
     * 
     */
    public NodeList selectNodeSet(Node xPathContextNode) throws XPathUtilsException {
        XObject xObjectResult;
        try {
            xObjectResult = xPath_.execute(xPathContext_, xPathContextNode, prefixResolver_);
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.02", e);
        }
        try {
            // Fails when the expression yields a non-node-set result, e.g. a number, giving
            // XPathUtils.03.
            return xObjectResult.nodelist();
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.03", e);
        }
    }


    /**
     * Evaluates the XPath expression passed by <code>setupContext(...)</code> 
     * to a boolean.
     *
     * @param xPathContextNode
     * 
     */
    public boolean selectBoolean(Node xPathContextNode) throws XPathUtilsException {
        XObject xObjectResult;
        try {
            xObjectResult = xPath_.execute(xPathContext_, xPathContextNode, prefixResolver_);
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.02", e);
        }
        try {
            // Converts any result type using XPath boolean rules; an empty node-set gives false.
            return xObjectResult.bool();
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.04", e);
        }
    }


    /**
     * Evaluates the XPath expression passed by <code>setupContext(...)</code> 
     * to a element node.
     *
     * @param xPathContextNode
     * 
     */
    public Element selectElement(Node xPathContextNode) throws XPathUtilsException {
        NodeList nodeSet = selectNodeSet(xPathContextNode);
        // Exactly one node is required; zero or several nodes raise XPathUtils.05 with the count.
        if (nodeSet.getLength() != 1) {
            Object[] args = {new Integer(nodeSet.getLength())};                    
            throw new XPathUtilsException("XPathUtils.05", args);
        } else {
            // A single text or attribute node is rejected as well.
            if (!(nodeSet.item(0) instanceof Element)) {
                throw new XPathUtilsException("XPathUtils.06");
            }
        }

        return (Element)nodeSet.item(0);
    }

      
    /**
     * We need to override this class in order to be able to pass additional namespace definitions.
     *
     */
    protected static class IXSILPrefixResolver extends PrefixResolverDefault {
        /**
         *  "common" namespace prefixes for IXSIL:
         *
         */
        protected HashMap additionalNSPrefixesMap_;

        public IXSILPrefixResolver(XPathUtilsImpl xPathUtilsImpl, Node xpathExpressionContext, String additionalNSPrefixes) {
            super(xpathExpressionContext);

            additionalNSPrefixesMap_ = new HashMap();

            // add "default" prefix within IXSIL: the fragment after '#' of the extension namespace
            int hashIndex = "http://www.iaik.at/#iaik-java-extension".indexOf('#');
            // Maps the prefix "iaik-java-extension", the fragment after '#', to the namespace used
            // by the rewritten here() calls.
            additionalNSPrefixesMap_.put("http://www.iaik.at/#iaik-java-extension".substring(hashIndex+1), 
                                         "http://www.iaik.at/#iaik-java-extension");

                // add additional namespace pairs passed with additionalNSPrefixes
            if (additionalNSPrefixes != null) {
                // Only spaces split tokens; tabs or newlines stay inside a token. Expected form:
                // "p1 uri1 p2 uri2".
                StringTokenizer additionalNSPrefixesTokenizer = new StringTokenizer(additionalNSPrefixes," ");
                while (additionalNSPrefixesTokenizer.hasMoreTokens()) {
                    String prefix = additionalNSPrefixesTokenizer.nextToken();
                    
                    // check well-formedness of additionalNSPrefixes
                    if (!additionalNSPrefixesTokenizer.hasMoreTokens()) {
                        // White space separated list of pairs prefix and corresponding namespace not 
                        // correct.
                        Utils.checkArgForCondition("additionalNSPrefixes", true);
                    }
                    String nsUri = additionalNSPrefixesTokenizer.nextToken();
                
                    // A later pair with the same prefix overwrites an earlier one. That includes
                    // the built-in extension prefix, which would then stop reaching here().
                    additionalNSPrefixesMap_.put(prefix, nsUri);
                }
            }

        }


        /**
         * Resolves a prefix using the additional namespace prefixes first
         * and the namespaces visible at the context node otherwise.
         * 
         */
        public String getNamespaceForPrefix(String prefix) {

                // 1. check additionalNSPrefixesMap_
            String ns;
            // Extra prefixes take precedence over declarations in scope at the context node.
            ns = (String)additionalNSPrefixesMap_.get(prefix);
            if (ns != null) {
                return ns;
            }

                // 2. check visible namespaces within xpathExpressionContext
            return super.getNamespaceForPrefix(prefix);
        }

    }
    
  
    /**
     * We need to implement our a protected ExtensionsProvider in order
     * to support the here() function.
     *
     */
    protected class XPathUtilsXPathContextOwner implements ExtensionsProvider {
            
            // the NodeSet which will be returned by the here() function

        protected XObject hereResult_;

            // set the here result; the here() function when called will return this NodeSet
            // this method is not part of the ExtensionsProvider interface
        public void setHereResult(XObject hereResult) {
            this.hereResult_ = hereResult;
        }

            // function part of the ExtensionsProvider interface
        public boolean functionAvailable(String ns, String funcName) throws TransformerException {
            // Only here() in the extension namespace is offered; any other extension call fails
            // evaluation.
            return "http://www.iaik.at/#iaik-java-extension".equals(ns)
                && "here".equals(funcName);
        }
        
            // function part of the ExtensionsProvider interface
        public boolean elementAvailable(String ns, String elemName) throws TransformerException {
            return false;
        }

            // function part of the ExtensionsProvider interface
        public Object extFunction(String ns, String funcName, Vector argVec, Object methodKey) throws TransformerException {
            if (functionAvailable(ns, funcName)) {
                // rewound on every call: an evaluation per context node reads it again
                ((org.apache.xml.dtm.DTMIterator)this.hereResult_).reset();
                return this.hereResult_;
            } else {
                throw new TransformerException("Function {"+ns+"}:"+funcName+" not available."); 
            }
        }

            // function part of the ExtensionsProvider interface
        public Object extFunction(FuncExtFunction extFunction, Vector argVec) throws TransformerException {
            // Arguments given to here() are ignored.
            return extFunction(extFunction.getNamespace(), extFunction.getFunctionName(), null, null);
        }
    }
    
   

}
