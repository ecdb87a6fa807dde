package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;

import java.io.InputStream;

/**
 * Serializer producing exclusive canonical XML. The implementing class is loaded
 * dynamically via the init property and factory method named below.
 */
public interface ExclusiveCanonicalXMLSerializerInterface
{	
	/** 
	 * The keyword to retrieve the value which contains the class name from the 
	 * init properties file.
	 */
	static final String INITPROPERTY_IMPL_CLASSNAME_ = "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass";
	/** The name of the factory method of the implementing class.*/
	static final String FACTORY_METHOD_NAME_ = "getExclusiveCanonicalXMLSerializer";
	
	/** 
	 * Serializes to an exclusive canonical XML binary.
	 * @return an I/O stream of the canonicalized subnode.
	 * @exception CanonicalXMLSerializerException
	 */
	public InputStream serialize() throws CanonicalXMLSerializerException;
}
