package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.ExclusiveCanonicalXMLSerializerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the Exclusive XML Canonicalization algorithm.
 */
public class CanonicalizationAlgorithmImplExclusiveCanonicalXML extends CanonicalizationAlgorithm
{	
//------------------------------------------------------------------------------
//Constants
//------------------------------------------------------------------------------
    /**
     * The default algorithm URI of Exclusive XML Canonicalization algorithm.
     */
    protected static final String DEFAULT_ALGORITHM_URI_
            = "http://www.w3.org/2001/10/xml-exc-c14n#";
    
    /**
     * XML Node name of InclusiveNamespaces element.
     */
    protected static final String INCLUSIVENAMESPACES_TAG_ = "InclusiveNamespaces";
    
    /**
     * XML Attribute name of the PrefixList attribute in an InclusiveNamespaces element.
     */
    protected static final String INCLUSIVENAMESPACES_ATTR_PREFIXLIST_ = "PrefixList";
    
    /**
     * Standard namespace prefix for Exclusive Canonical XML namespace.
     */
    protected static final String NAMESPACE_PREFIX_EC14N_ = "ec14n";
    
//------------------------------------------------------------------------------
//Member Variables
//------------------------------------------------------------------------------
    /**
     * Whether to omit comments
     */
    protected boolean omitComments_;
    
    /**
     * A blank separated list of namespace prefixes that should always be
     * included
     */
    protected String inclusiveNamespacePrefixes_;
    
//------------------------------------------------------------------------------
//Constructors
//------------------------------------------------------------------------------
	/**
	 * Create a CanonicalizationAlgorithmImplExclusiveCanonicalXML instance. 
	 * The URI of this algorithm will be set to 
	 * "http://www.w3.org/2001/10/xml-exc-c14n#".
	 */
	public CanonicalizationAlgorithmImplExclusiveCanonicalXML()
	{
	    // By default comments are left out and no inclusive namespace prefixes are used.
	    this.omitComments_ = true;
	    this.inclusiveNamespacePrefixes_ = null;
	    
	    try
	    {
	        setURI(new URI(DEFAULT_ALGORITHM_URI_));
	    }
	    catch (URIException e)
	    {
	        // should never occur
	        throw new IXSILRuntimeException("IXSILRuntime.01", e);
	    }
	}
	
//------------------------------------------------------------------------------
//Public Methods
//------------------------------------------------------------------------------	
	    /**
	     * Set the namespace prefixes that should always be included during
	     * serialization.
	     * 
	     * @param inclusiveNamespacePrefixes A blank separated list of namespace
	     * prefixes that should always be included.
	     */
	    public void setInclusiveNamespacePrefixes(String inclusiveNamespacePrefixes)
	    {
	        // Stored as given. Null or an empty string means no InclusiveNamespaces element is
	        // written by toElement.
	        this.inclusiveNamespacePrefixes_ = inclusiveNamespacePrefixes;
	    }
	    
	    /**
	     * Get the namespace prefixes that should always be included during
	     * serialization.
	     * @return A blank separated list of namespace prefixes that should always 
	     * be included, or null if no prefixes should be always included.
	     */
	    public String getInclusiveNamespacePrefixes()
	    {
	        return this.inclusiveNamespacePrefixes_;
	    }
	    
//------------------------------------------------------------------------------
//Algorithm Implementation
//------------------------------------------------------------------------------
    /**
     * Set the InclusiveNamespaces parameter if there is one. The PrefixList
     * attribute of the first ec14n:InclusiveNamespaces child element is taken
     * as the list of inclusive namespace prefixes.
     * @param algorithmElement The element representing the algorithm, e.g. ds:Transform
     */
    public void setParameters(Element algorithmElement)
    {
        Utils.checkArgForNull(algorithmElement, "algorithmElement");
        
        // Only the first InclusiveNamespaces child in the exc-c14n namespace is used. Any further
        // ones are ignored.
        Element inclusiveNamespaces = DOMUtils.getChildElementByTagNameNS(
            algorithmElement,
            DEFAULT_ALGORITHM_URI_,
            INCLUSIVENAMESPACES_TAG_,
            1);
        
        // With no such child the current prefixes are kept, whether from the constructor or from
        // setInclusiveNamespacePrefixes.
        if ( inclusiveNamespaces != null )
        {
            // PrefixList is read as a no-namespace attribute. Under the DOM, a missing attribute
            // gives an empty string, which toElement treats as no prefixes.
            this.inclusiveNamespacePrefixes_ = inclusiveNamespaces.getAttributeNS(
                null,
                INCLUSIVENAMESPACES_ATTR_PREFIXLIST_);
        }
    }
    
    /**
     * Create the element that represents this algorithm. This element includes
     * the algorithm's URI in the Algorithm attribute. E.g.:
     * <pre>
     * &lt;ds:CanonicalizationMethod Algorithm="http://www.w3.org/2001/10/xml-exc-c14n#" /&gt;
     * </pre>
     * If Namespace prefixes are included in the inclusiveNamespacePrefixes_
     * variable then an InclusiveNamespaces element will be added to the element.
     * @param signatureDOMDoc The DOM document, within which the element is created
     * @return The CanonicalizationMethod element that contains the algorithm URI in the
     * Algorithm attribute.
     * @throws AlgorithmException
     */
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException
    {
        // Same null and URI checks as the other toElement implementations.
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
        
        
        // An empty prefix list is skipped, so no InclusiveNamespaces element without a PrefixList
        // is written.
        if ( this.inclusiveNamespacePrefixes_ != null
             && this.inclusiveNamespacePrefixes_.length() > 0 )
        {
            // The prefix is fixed as "ec14n" whatever prefix the parsed input used, so the
            // element's namespace URI matches the lookup in setParameters.
            Element inclusiveNamespaces = signatureDOMDoc.createElementNS(
                DEFAULT_ALGORITHM_URI_,
                NAMESPACE_PREFIX_EC14N_ + ":" + INCLUSIVENAMESPACES_TAG_);
            
        
            // Declares the ec14n prefix on the element itself, so the prefix resolves even when
            // the DOM is serialized without namespace fixup.
            inclusiveNamespaces.setAttributeNS(
                "http://www.w3.org/2000/xmlns/",
                "xmlns:" + NAMESPACE_PREFIX_EC14N_,
                DEFAULT_ALGORITHM_URI_);
            
            // Written without a namespace, which matches how setParameters reads it back.
            inclusiveNamespaces.setAttributeNS(
                null,
                INCLUSIVENAMESPACES_ATTR_PREFIXLIST_,
                this.inclusiveNamespacePrefixes_);
            
            canonicalizationMethodElement.appendChild(inclusiveNamespaces);
        }
        
        return canonicalizationMethodElement;
    }
    
    /**
     * Canonicalize the NodeSet that has been provided as input (through the
     * input method provided by the superclass). The NodeSet will be serialized
     * in canonical form and an InputStream that contains the canonical form
     * will be returned. The implementation uses the serializer specified by
     * the init property CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass.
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

        try
        {
            // get Class of Serializer from properties
            String serializerClassName = IXSILInit.getInitProperty(
                "CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass");
                
        	if (serializerClassName == null)
        	{
        	    Object[] params = {"CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass"};
        	    throw new InitException("Init.08", params);
        	}
            // get static getExclusiveCanonicalXMLSerializer() factory method
            Class serializerFactoryClass = Class.forName(serializerClassName);
            // The lookup needs the exact signature getExclusiveCanonicalXMLSerializer(NodeList,
            // String, boolean). The String argument may be null.
            Class[] parameterTypes = {Class.forName("org.w3c.dom.NodeList"),
                                      Class.forName("java.lang.String"),
                                      Boolean.TYPE};
            Method serializeMethod = serializerFactoryClass.getMethod(
                "getExclusiveCanonicalXMLSerializer", parameterTypes);

            // create the serializer for the input node set
            Object[] args = {this.inputNodeSet_, this.inclusiveNamespacePrefixes_, new Boolean(this.omitComments_)};
            // The prefix list is passed unchanged, whether null, empty or blank-separated. The
            // serializer handles it.
            ExclusiveCanonicalXMLSerializerInterface serializer = 
                (ExclusiveCanonicalXMLSerializerInterface) serializeMethod.invoke(null, args);
            
            return serializer.serialize();
        }
        catch (Exception e)
        {
            throw new AlgorithmException("Algorithm.21", e);
        }
    }
}
