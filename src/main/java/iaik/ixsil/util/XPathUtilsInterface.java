/*
 * Supplies an XPath service whose concrete subclass is named by the init property
 * 'XPathUtils.ImplementingClass' and created reflectively by getInstance. Callers run setupContext
 * once with the expression, prefixes and here() nodes, then call the select methods; the shown
 * implementation evaluates that stored expression in each select call.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility provinding XPath functionality.
 * The actual implementing class is defined by the init property 
 * 'XPathUtils.ImplementingClass'.
 *
 */

public abstract class XPathUtilsInterface {

    /**
     * Returns the actual implementation instance.
     */
    public static XPathUtilsInterface getInstance() {
        // Declared outside the try so the catch can report the class name, which is still null if
        // the property lookup failed.
        String implementingClass = null;
        try {
            implementingClass = IXSILInit.getInitProperty("XPathUtils.ImplementingClass");
            // The named class needs a no-argument constructor and must extend this class, or
            // instantiation or the cast fails and is wrapped below.
            return (XPathUtilsInterface) Class.forName(implementingClass).newInstance();
        } catch (Exception e) {
            Object args[] = {implementingClass}; 
            throw new IXSILRuntimeException("IXSILRuntime.02", args, e);
        }
    }


    public abstract NodeList selectNodeSet(Node xPathContextNode) throws XPathUtilsException;

    public abstract boolean selectBoolean(Node xPathContextNode) throws XPathUtilsException;

    public abstract Element selectElement(Node xPathContextNode) throws XPathUtilsException;

    public abstract void setupContext(String xPathExpr, 
                                      Node xPathContextNode,
                                      String additionalNSPrefixes,
                                      NodeList hereNodes) throws XPathUtilsException;
}
