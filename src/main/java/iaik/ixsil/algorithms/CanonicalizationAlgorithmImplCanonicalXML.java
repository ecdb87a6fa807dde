package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the canonical XML algorithm. The NodeSet that is provided by
 * the input method of the superclass will be serialized in canonical form and 
 * an InputStream is returned by the canonicalize method.
 */
public class CanonicalizationAlgorithmImplCanonicalXML extends CanonicalizationAlgorithm
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * The default algorithm URI of Canonical XML algorithm.
     */
    protected static final String DEFAULT_ALGORITHM_URI_
            = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
    /**
     * Whether to omit comments
     */
    protected boolean omitComments_;
    
//------------------------------------------------------------------------------
//Constructors
//------------------------------------------------------------------------------
	/**
	 * Create a CanonicalizationAlgorithmImplCanonicalXML instance. The URI
	 * of this algorithm will be set to "http://www.w3.org/TR/2001/REC-xml-c14n-20010315".
	 */
	public CanonicalizationAlgorithmImplCanonicalXML()
	{
	    // Comments are left out by default. The WithComments subclass sets this to false after
	    // calling this constructor.
	    this.omitComments_ = true;
	    
	    try
	    {
	        // The constant is a fixed well-formed URI, so a URIException here is treated as
	        // impossible.
	        setURI(new URI(DEFAULT_ALGORITHM_URI_));
	    }
	    catch (URIException e)
	    {
	        // should never occur
	        throw new IXSILRuntimeException("IXSILRuntime.01", e);
	    }
	}

//------------------------------------------------------------------------------
//Algorithm Implementation
//------------------------------------------------------------------------------
    /**
     * Create the element that represents this algorithm. This element includes
     * the algorithm's URI in the Algorithm attribute, and the ds:CanonicalizationMethod
     * element name. E.g.:
     * <pre>
     * &lt;ds:CanonicalizationMethod Algorithm="http://www.w3.org/TR/2001/REC-xml-c14n-20010315" /&gt;
     * </pre>
     * @param signatureDOMDoc The DOM document, within which the element is created
     * @return The CanonicalizationMethod element that contains the algorithm URI in the
     * Algorithm attribute.
     * @throws AlgorithmException
     */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException
    {
        // The URI has to be present because it becomes the mandatory Algorithm attribute.
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        
        // check if uri_ is set
        if (this.uri_ == null)
        {
            throw new AlgorithmException("Algorithm.20");
        }
        
        // create ds:CanonicalizationMethod element
        Element canonicalizationMethodElement =
            signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                + "CanonicalizationMethod");
        
        // set Algorithm attribute
        canonicalizationMethodElement.setAttributeNS(
            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
            "Algorithm",
            this.uri_.toString());
        
        // The element has no children, because this algorithm takes no parameters.
        return canonicalizationMethodElement;
    }
    
    /**
     * Canonicalize the NodeSet that has been provided as input (through the
     * input method provided by the superclass). The NodeSet will be serialized
     * in canonical form and an InputStream that contains the canonical form
     * will be returned. The implementation uses the serializer specified by
     * the init property CanonicalXMLSerializer.CanonicalXMLImplementingClass.
     * @return An InputStream that contains the canonical form of the 
     * inputed NodeSet.
     * @throws AlgorithmException
     * @see iaik.ixsil.algorithms.CanonicalizationAlgorithm#canonicalize()
     */
    public InputStream canonicalize() throws AlgorithmException
    {
        // check if inputNodeSet_ is already set
        if (this.inputNodeSet_ == null)
        {
            throw new AlgorithmException("Algorithm.22");
        }

        // Reflection keeps the serializer implementation configurable. The class must have a
        // static getCanonicalXMLSerializer(NodeList, boolean).
        try
        {
            // get Class of Serializer from properties
            String serializerClassName = IXSILInit.getInitProperty(
                "CanonicalXMLSerializer.CanonicalXMLImplementingClass");
                
        	// A missing property is raised as InitException here and then wrapped by the catch
        	// below as Algorithm.21.
        	if (serializerClassName == null)
        	{
        	    Object[] params = {"CanonicalXMLSerializer.CanonicalXMLImplementingClass"};
        	    throw new InitException("Init.08", params);
        	}
            // get static getCanonicalXMLSerializer() factory method
            Class serializerFactoryClass = Class.forName(serializerClassName);
            // Boolean.TYPE matches a primitive boolean parameter. A method declared with Boolean
            // would not be found.
            Class[] parameterTypes = {Class.forName("org.w3c.dom.NodeList"), Boolean.TYPE};
            Method serializeMethod = serializerFactoryClass.getMethod(
                "getCanonicalXMLSerializer", parameterTypes);

            // create the serializer for the input node set
            Object[] args = {this.inputNodeSet_, new Boolean(this.omitComments_)};
            // The static method is invoked with a null target. Its result must implement
            // CanonicalXMLSerializerInterface, or the cast fails and becomes Algorithm.21.
            CanonicalXMLSerializerInterface serializer = 
                (CanonicalXMLSerializerInterface) serializeMethod.invoke(null, args);
            
            // The input node set stays stored, so calling canonicalize again serializes it again.
            return serializer.serialize();
        }
        catch (Exception e)
        {
            throw new AlgorithmException("Algorithm.21", e);
        }
    }
}
