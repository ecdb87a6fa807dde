package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.InputStream;

/**
 * The interface for the serialization of xml nodes as defined in 
 * Canonical XML.
 *
 * In Order to have a standardized way to get an instance of this interface,
 * the method "getCanonicalXMLSerializer" should be available as a static method
 * on the implementing class. It may have whatever arguments the implementer defines,
 * so this method can not be defined on the interface.
 */
public interface CanonicalXMLSerializerInterface {
    
    /**
     * The property name for the initializing/implementing class of the CanonicalXMLSerializer.
     */
    public static final String INITPROPERTY_IMPL_CLASSNAME_ = "CanonicalXMLSerializer.CanonicalXMLImplementingClass";

    /**
     * The name of the static factory method of implementing classes.
     */
    public static final String FACTORY_METHOD_NAME_ = "getCanonicalXMLSerializer";
    
    
    
    /**
     * Serializes the XPath node set into its canonical XML form as defined 
     * in "Canonical XML" and "Exclusive XML Canonicalization".
     *
     * <p>The nodes are processed in document order.</p>
     *
     * <p>It is not neccessary to have a complete XML document tree, i.e.
     * you can select only subsets of a tree, you are not obliged to select
     * all children of an element if you select an element etc.</p>
     *
     * <p>However, all nodes of the node set must belong to one document tree.</p>
     * @return An InputStream containing the UTF-8 serialization of the 
     * nodes.
     */
    public InputStream serialize()
    throws CanonicalXMLSerializerException;
}
