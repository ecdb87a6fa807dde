/*
 * Keeps a DOM element's URI and Type attributes and its ds:Transforms children in step with a list
 * of Transform objects, and runs the referenced data through that chain. On the signer side
 * construction starts empty; on the verifier side it builds one Transform per existing
 * ds:Transform child through the algorithm factory. internalProcessTransforms resolves the URI
 * once, caches each intermediate result in cachedTransformInput_ together with the count of
 * transforms already applied, and resumes from that point on later calls. setExplicitData can fill
 * that cache directly. The list and the DOM children must keep the same order, because insert and
 * remove find DOM nodes by list position.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.Algorithm;
import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base implementation for elements carrying a <code>URI</code> attribute and an optional
 * sequence of <code>ds:Transform</code> elements.
 */
public abstract class TransformInstruction
{
	/*========================================================================================
	 * CONSTANT section
	 *========================================================================================*/
	
	public static final boolean EXPLICITDATATYPE_RAW_ = false;
	/**
	 * Values for the isResultOfAllTransforms flag of setExplicitData: false marks data that still
	 * needs every transform (stage 0), true marks data that is already the output of the whole
	 * chain.
	 */
	public static final boolean EXPLICITDATATYPE_RESULT_ = true;
	
	/*========================================================================================
	 * VARIABLE section
	 *========================================================================================*/

	protected Element transInstrDOMElem_;
	/**
	 * Cached attribute node; null when the element has no URI attribute, which getURI then reports
	 * as null.
	 */
	protected Attr uriAttr_;
	protected Attr typeAttr_;
	protected URIResolverParameters uriResolverParameters_;
	protected AlgorithmFactory algorithmFactory_;
	/**
	 * Transform objects in document order; index i matches the (i+1)-th ds:Transform child.
	 */
	protected List transforms_;
	/**
	 * Either an InputStream or a NodeList, depending on what resolution or the last transform
	 * produced.
	 */
	protected java.lang.Object cachedTransformInput_;
	/**
	 * -1 means nothing is resolved or cached yet; 0 means the cache holds raw resolved input; n
	 * means it holds the output of the first n transforms.
	 */
	protected int posOfLastInvokedTransform_;
	/**
	 * True when the cache holds the output of the implicit canonicalization appended after the
	 * last transform.
	 */
	protected boolean finalC14NApplied_;
	

	/*========================================================================================
	 * CONSTRUCTOR section
	 *========================================================================================*/

	/**
	 * Constructs a new <code>TransformInstruction</code> from a DOM element that may
	 * contain a <code>ds:Transforms</code> child element.
	 *
	 * @param transInstr the DOM element represented by this <code>TransformInstruction</code>
	 * @param uriResolverParams the parameters required for <code>ds:Reference</code>
	 *        resolving
     * @param signerSide defines if this <code>TransformInstruction</code> is
     *        created at the signer side
	 */
	protected TransformInstruction(Element transInstr,
								   URIResolverParameters uriResolverParams,
								   boolean signerSide) throws TransformInstructionException
	{
    	uriResolverParameters_ = uriResolverParams;

		if (signerSide) {
        	signingInit(transInstr);
		} else {
			verifyingInit(transInstr);
		}
	}


	protected TransformInstruction(Element transInstr, SignatureHandler sigHandler)
		throws TransformInstructionException
	{
		// The handler's parameters object itself is stored, so later changes to its resolvers or
		// base URI are seen here.
		uriResolverParameters_ = sigHandler.uriResolverParameters_;

		// useCase_ true selects the empty signer setup; false parses the existing element.
		if (sigHandler.useCase_) {
         	 signingInit(transInstr);
		} else {
			 verifyingInit(transInstr);
		}
	}


    /**
     * Starts with no attribute nodes, no transforms and no algorithm factory; on this path
     * attributes and transforms are added later through the setters and insertTransformAt.
     */
    protected void signingInit(Element transInstr)
    {
        transInstrDOMElem_ = transInstr;
    	uriAttr_ = null;
    	typeAttr_ = null;
		algorithmFactory_ = null;
    	transforms_ = new ArrayList();

    	cachedTransformInput_ = null;
    	posOfLastInvokedTransform_ = - 1;
		finalC14NApplied_ = false;
    }

    
    /**
     * Any failure here, including an Algorithm URI the factory cannot map, is wrapped in a
     * TransformInstructionException.
     */
    protected void verifyingInit(Element transInstr) throws TransformInstructionException
    {
    	try {
	    	transInstrDOMElem_ = transInstr;
	    	uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.
														  NAMESPACE_URI_XMLSIGNATURE_ATTR_,
														  "URI");
	    	typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.
															NAMESPACE_URI_XMLSIGNATURE_ATTR_,
															"Type");
			algorithmFactory_ = AlgorithmFactory.createFactory();
	
	    	transforms_ = new ArrayList();
	    	// Only the first ds:Transforms child is read; the index passed to DOMUtils is 1-based.
	    	Element transforms = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
																   "http://www.w3.org/2000/09/xmldsig#",
																   "Transforms", 1);
			if (transforms != null) {
		        Element trans = null;
		        Algorithm transform = null;
		        String algorithmURI = null;
		        // 1-based index of the next ds:Transform child; the loop ends at the first index
		        // with no such child.
		        int cnt = 1;
		        do {
		            trans = DOMUtils.getChildElementByTagNameNS(transforms, "http://www.w3.org/2000/09/xmldsig#",
		                                                        "Transform", cnt);
		            if (trans != null) {
		                algorithmURI = trans.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
		                                          "Algorithm");
		
		                // Each Algorithm attribute value selects an implementation, which then
		                // reads its own parameters from the ds:Transform element.
		                transform = algorithmFactory_.createTransform(new URI(algorithmURI));
		                 transform.setParameters(trans);
		                transforms_.add(transform);
		                cnt++;
		            }
		        } while (trans != null);
			}

	    	cachedTransformInput_ = null;
	    	posOfLastInvokedTransform_ = - 1;
			finalC14NApplied_ = false;
        }
        catch (Exception exc) {
        	throw new TransformInstructionException("TransformInstruction.01", exc);
        }
    }


    /*========================================================================================
     * METHODS section
     *========================================================================================*/
    
	public void setURI(URI uri)
	{
        String value = (uri == null) ? null : uri.toString();
		DOMUtils.setAttribute(transInstrDOMElem_,
							  IXSILConstants.
									  NAMESPACE_URI_XMLSIGNATURE_ATTR_,
							  "", "URI", value);
		// update the cache of the nodes
		uriAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.
												NAMESPACE_URI_XMLSIGNATURE_ATTR_,
												"URI");
	}


	public String getURI()
	{
		return (uriAttr_ == null) ? null : uriAttr_.getValue();
	}
	

	public void setType(URI uri)
	{
        String value = (uri == null) ? null : uri.toString();

		DOMUtils.setAttribute(transInstrDOMElem_,
							  IXSILConstants.
							  		  NAMESPACE_URI_XMLSIGNATURE_ATTR_,
							  "", "Type", value);

     	// update the cache of the nodes
		typeAttr_ = transInstrDOMElem_.getAttributeNodeNS(IXSILConstants.
											     NAMESPACE_URI_XMLSIGNATURE_ATTR_,
												"Type");
	}


	public String getType(){
		if (typeAttr_ == null){
			return null;
		}else{
	   	return typeAttr_.getValue();
	   }
	}


	/**
	 * @return the matching DOM element of this <code>TransformInstruction</code>
	 */
	public Element getDOMElement()
	{
		return transInstrDOMElem_;
	}

	
	/**
	 * position ranges from 0 to the current size inclusive; a position equal to the size appends.
	 */
	public void insertTransformAt(Transform transform, int position)
		throws ReferenceException
	{
		Utils.checkArgForNull(transform, "transform");
		Utils.checkArgForCondition("position", (position < 0) ||
											   (position > transforms_.size()));

		Element parent;
		// The size is taken before the add, so position < transformNumber means the new transform
		// goes before an existing one.
		int transformNumber = transforms_.size();

		try {
			transforms_.add(position, transform);

            // The first insertion creates the ds:Transforms element when none exists.
            parent = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
						"http://www.w3.org/2000/09/xmldsig#",	 "Transforms", 1);
			if (parent == null){
		 		// create the Transforms element
		  		parent = createAndInsertTransforms();
			}

            // Example: with 2 transforms and position 1, the list grows to 3 and the new element
            // is inserted before DOM child number 2 (position + 1, 1-based), the transform that
            // was at index 1; with position 2 it is appended.
            if (position < transformNumber) {
                Element nextTransformElem =
						DOMUtils.getChildElementByTagNameNS(parent,
	 						"http://www.w3.org/2000/09/xmldsig#", "Transform", position + 1);
                parent.insertBefore(transform.toElement(
						transInstrDOMElem_.getOwnerDocument()), nextTransformElem);
            }
            else {
            	parent.appendChild(transform.toElement(
						transInstrDOMElem_.getOwnerDocument()));
            }
	    }
		catch (Exception exc) {
			throw new ReferenceException("TransformInstruction.02", exc);
		}
	}


	/**
	 * The element name uses the XMLSignature prefix from the init properties.
	 */
	protected Element createAndInsertTransforms()
	{
		Element transforms = transInstrDOMElem_.getOwnerDocument().createElementNS(
							 "http://www.w3.org/2000/09/xmldsig#",
							 IXSILInit.getInitProperty(
									 "namespacePrefix.XMLSignature") + "Transforms" );

		// The new element goes before DigestMethod, or before DigestValue when DigestMethod is
		// absent, and is appended as the last child when neither exists.
		Element digestMethod = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
							   "http://www.w3.org/2000/09/xmldsig#",	"DigestMethod", 1);

		// If there is no DigestMethod child element, maybe a DigestValue child element exists
        if ( digestMethod == null ) {
                digestMethod =
                        DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#", "DigestValue", 1);
        }

		// Insert the new Transforms element before DigestMethod/DigestValue, or append it
        if (digestMethod == null ) {
            transInstrDOMElem_.appendChild(transforms);
        }
        else {
            transInstrDOMElem_.insertBefore(transforms, digestMethod);
        }

		return transforms;
	}


	/**
	 * @return the number of <code>ds:Transform</code> in <code>ds:Transforms</code>
	 * element
	 */
	public int getTransformsNumber()
	{
		return transforms_.size();
	}


	/**
	 * position ranges from 0 to size - 1.
	 */
	public void removeTransformAt(int position)
	{
		Utils.checkArgForCondition("position", (position < 0) ||
											   (position >= transforms_.size()));
		Element transformsElem = DOMUtils.getChildElementByTagNameNS(transInstrDOMElem_,
				"http://www.w3.org/2000/09/xmldsig#", "Transforms", 1);
		int newSize = transforms_.size() - 1;
		transforms_.remove(position);

		// When the last remaining transform is removed, the whole ds:Transforms element is removed
		// rather than left empty.
		if (newSize == 0) {
			transInstrDOMElem_.removeChild(transformsElem);
		}
		else {
			// The DOM lookup is 1-based, hence position + 1.
			transformsElem.removeChild(
				DOMUtils.getChildElementByTagNameNS(transformsElem,
				"http://www.w3.org/2000/09/xmldsig#", "Transform", position + 1));
		}
	}


	public Transform[] getTransforms()
	{
        // An empty list yields null rather than an empty array.
        if (transforms_.size() == 0) {
        	return null;
        }
        
        Transform[] transforms = new Transform[transforms_.size()];
        for (int i = 0; i < transforms_.size(); i++) {
        	transforms[i] = (Transform)transforms_.get(i);
        }
        
        return transforms;
	}


	/**
	 * Only an InputStream or a NodeList is accepted; anything else fails the argument check.
	 */
	public void setExplicitData(java.lang.Object explicitData, boolean isResultOfAllTransforms)
	{
		Utils.checkArgForNull(explicitData, "explicitData");
		Utils.checkArgForCondition("explicitData", !((explicitData instanceof InputStream) ||
				(explicitData instanceof NodeList)));

		cachedTransformInput_ = explicitData;
    	// Example: with 3 transforms, false stores stage 0, so processing runs all 3 over the
    	// data; true stores stage 3, so processing applies none. Either way the stage is no longer
    	// -1, so URI resolution is skipped.
    	posOfLastInvokedTransform_ = (isResultOfAllTransforms == false) ? 0 : transforms_.size();
	}


	/**
	 * @param complete <code>true</code> if this <code>TransformInstruction</code>'s explicit
	 *        result is needed, <code>false</code> if this <code>TransformInstruction</code>'s
	 *        explicit input is needed  
	 * @return this <code>TransformInstruction</code>'s explicit data provided with
	 *         <code>setExplicitData</code>, if its nature and complement matches the
	 *         parameter <code>complete</code>
	 * @see #setExplicitData(java.lang.Object, boolean)
	 */
	public InputStream getExplicitData(boolean complete)
	{
		// Data is returned only when the cached stage matches the request: stage 0 for input,
		// stage size for result. With no transforms both are 0, so either request matches.
		if ((complete == false && posOfLastInvokedTransform_ != 0) ||
			(complete == true && posOfLastInvokedTransform_ != transforms_.size())) {

			return null;
		}

		// A NodeList in the cache yields null.
		if (cachedTransformInput_ instanceof InputStream) {
			// a copy: reading it must not drain the data still to be digested
			try {
				// The stream is read fully; the cache gets a fresh stream over the same bytes so
				// that later processing still sees the complete data.
				byte in[] = Utils.readFromInputStream((InputStream)cachedTransformInput_);
				cachedTransformInput_ = new ByteArrayInputStream(in);
				return new ByteArrayInputStream(in);
			}
			catch (Exception exc) {
				throw new IXSILRuntimeException("IXSILRuntime.01", exc);
			}
		}
		else {

			return null;
		}
	}


	/**
	 * positionOfLastIncludedTransform is the number of transforms to apply from the start of the
	 * chain; work already cached for an earlier stage is reused.
	 */
	protected java.lang.Object internalProcessTransforms(int positionOfLastIncludedTransform,
									           boolean invokeFinalC14n,
									           boolean cacheResult) throws TransformInstructionException
	{
		// The requested count must not exceed the number of transforms.
		Utils.checkArgForCondition("positionOfLastIncludedTransform",
								   positionOfLastIncludedTransform > transforms_.size());

		// Without a URI attribute there is nothing to resolve, so processing needs data already
		// supplied through setExplicitData.
		if (uriAttr_ == null && posOfLastInvokedTransform_ < 0) {

			throw new TransformInstructionException("TransformInstruction.03");
		}

		// The cache is discarded when the request stops at an earlier stage than the cache holds,
		// or at the same stage when the cache is canonicalized but canonicalization is not wanted.
		// Example: cache at stage 3 and a request for 2 resets to -1, resolves again and reruns
		// transforms 1 and 2.
		if (positionOfLastIncludedTransform < posOfLastInvokedTransform_ ||
			(positionOfLastIncludedTransform == posOfLastInvokedTransform_ &&
			 finalC14NApplied_ == true && invokeFinalC14n == false)) {

			// invalidate the cached result
			cachedTransformInput_ = null;
			posOfLastInvokedTransform_ = - 1;
			finalC14NApplied_ = false;
		}

		try {
			URI uri = (uriAttr_ != null) ? new URI(uriAttr_.getValue()) : null;

            URI baseUri = null;
			// Empty URIs and same-document references get no base URI; other URIs are made
			// absolute against the resolver parameters' base URI and handed to each transform.
			if (uri == null || uri.isEmpty() || uri.isReference()) {

				baseUri = null;
			}
			else {

				baseUri = URI.absolutizeURI(uriResolverParameters_.baseURI_, uri);
			}

			// Resolution happens only when nothing is cached.
			if (posOfLastInvokedTransform_ < 0) {
				List nodeSet = new ArrayList();
				// The URI attribute node is passed as the single node of the context node list for
				// the internal resolver.
				nodeSet.add(uriAttr_);

	            Date start = new Date();
                NodeList nl = null;

				// Same-document URIs go to the internal resolver with the owner document; all
				// others go to the external resolver.
				if (uri.isEmpty() || uri.isReference()) {
		            cachedTransformInput_ = uriResolverParameters_.internalRefResolver_.resolve(
						uri, transInstrDOMElem_.getOwnerDocument(),
						DOMUtils.listToNodeList(nodeSet));
				}
				else {
					cachedTransformInput_ = uriResolverParameters_.externalRefResolver_.resolve(uri);
				}
	            Date end = new Date();
				// Stage 0: the cache now holds raw resolved input.
				posOfLastInvokedTransform_ = 0;

	            if (IXSILInit.getPrintDebugLog() == true) {
		            String duration = (new DecimalFormat("00000")).format(end.getTime() - start.getTime());

					IXSILInit.getDebugLogPrintStream().print(
								"-------------------- Result of URI resolving: Start of output ");
					IXSILInit.getDebugLogPrintStream().println("------------------");

					if (!(cachedTransformInput_ instanceof InputStream)) {
		                IXSILInit.getDebugLogPrintStream().println("  Result is a XPath node set");
                        nl = (NodeList)cachedTransformInput_;
		                IXSILInit.getDebugLogPrintStream().println("  No. of nodes: " + nl.getLength());

		                for (int i = 0; i < nl.getLength(); i++) {
			                IXSILInit.getDebugLogPrintStream().println("Node " + i + ":\n" +
			                		"  Name: " + nl.item(i).getNodeName() + "\n" +
			                		"  Value: " + nl.item(i).getNodeValue());
		                }
		            }
		            else {
                        // Reading the stream for the log consumes it, so the cache is replaced by
                        // a byte-array stream over the same bytes.
                        byte in[] = Utils.readFromInputStream((InputStream)cachedTransformInput_);
                        IXSILInit.getDebugLogPrintStream().println(new String(in));
                        cachedTransformInput_ = new ByteArrayInputStream(in);
		            }

					IXSILInit.getDebugLogPrintStream().print(
								"---------- Result of URI resolving: End of output ");
					IXSILInit.getDebugLogPrintStream().println(
									"(Duration = " + duration + "ms) ---------");
				}
			}

			// Each transform's output becomes the next one's input; the runtime type of the cache
			// picks the setInput overload. Example: cache at stage 1 and a request for 3 runs the
			// transforms at indices 1 and 2.
			for (int i = posOfLastInvokedTransform_; i < positionOfLastIncludedTransform; i++) {
				if (cachedTransformInput_ instanceof InputStream) {
					((Transform)transforms_.get(i)).setInput(
						(InputStream)cachedTransformInput_, baseUri);
				}
				else {
					((Transform)transforms_.get(i)).setInput(
						(NodeList)cachedTransformInput_, baseUri);
				}

	            Date start = new Date();
				cachedTransformInput_ = ((Transform)transforms_.get(i)).transform();
	            Date end = new Date();

                if (IXSILInit.getPrintDebugLog() == true) {
                    String duration = (new DecimalFormat("00000")).format(end.getTime() - start.getTime());
                    NodeList nl = null;
                    // 1-based number of the transform shown in the log.
                    String pos = (new DecimalFormat("000")).format(i + 1);

                    IXSILInit.getDebugLogPrintStream().println(
                            "------------------------ " + pos +
                            ". Transform: Start of output -----------------------");

				    if (!(cachedTransformInput_ instanceof InputStream)) {
				        IXSILInit.getDebugLogPrintStream().println("  Result is a XPath node set");
				        nl = (NodeList)cachedTransformInput_;
                        IXSILInit.getDebugLogPrintStream().println("  No. of nodes: " + nl.getLength());

                        for (int k = 0; k < nl.getLength(); k++) {
                            IXSILInit.getDebugLogPrintStream().println("Node " + k + ":\n" +
                                    "  Name: " + nl.item(k).getNodeName() + "\n" +
                                    "  Value: " + nl.item(k).getNodeValue());
                        }
				    }
				    else {
                        byte in[] = Utils.readFromInputStream((InputStream)cachedTransformInput_);
                        IXSILInit.getDebugLogPrintStream().println(new String(in));
                        cachedTransformInput_ = new ByteArrayInputStream(in);
				    }

                    IXSILInit.getDebugLogPrintStream().println(
                            "--------------- " + pos +
                            ". Transform: End of output (Duration = " +
                            duration + "ms) -------------");
			    }
			}

			posOfLastInvokedTransform_ = positionOfLastIncludedTransform;

			// Canonicalization is added only after the full chain, only once, only when requested,
			// and only when the result is a node set; a stream result is left unchanged.
			if (posOfLastInvokedTransform_ == transforms_.size() && finalC14NApplied_ == false &&
				invokeFinalC14n == true && cachedTransformInput_ instanceof NodeList) {

				Transform c14nTransform = new TransformImplCanonicalXML();
				c14nTransform.setInput((NodeList)cachedTransformInput_, baseUri);
	            Date start = new Date();
				cachedTransformInput_ = c14nTransform.transform();
	            Date end = new Date();
			    finalC14NApplied_ = true;

	            if (IXSILInit.getPrintDebugLog() == true) {
		            String duration = (new DecimalFormat("00000")).format(end.getTime() - start.getTime());

					IXSILInit.getDebugLogPrintStream().print("--------------------- Final C14n Transform: Start of output ");
					IXSILInit.getDebugLogPrintStream().println("--------------------");

                    // The log reads the canonicalization output as a stream and then restores it
                    // as a byte-array stream.
                    byte in[] = Utils.readFromInputStream((InputStream)cachedTransformInput_);
                    IXSILInit.getDebugLogPrintStream().println(new String(in));
                    cachedTransformInput_ = new ByteArrayInputStream(in);

					IXSILInit.getDebugLogPrintStream().print("------------ Final C14n Transform: End of output ");
					IXSILInit.getDebugLogPrintStream().println("(Duration = " + duration + "ms) ----------");
				}
			}

			// With caching, a stream result is copied, so the caller reading its copy leaves the
			// cached bytes for later calls; node lists are returned as they are.
			if (cacheResult == true) {
				if (cachedTransformInput_ instanceof InputStream) {
					byte in[] = Utils.readFromInputStream((InputStream)cachedTransformInput_);
					cachedTransformInput_ = new ByteArrayInputStream(in);

	                return new ByteArrayInputStream(in);
				}
				else {
	                return cachedTransformInput_;
				}
			}
			else {
            	// Without caching the cached object itself is returned, so reading a returned
            	// stream consumes the cached data.
            	return cachedTransformInput_;
			}
		}
		catch (Exception exc) {
			// Any failure during resolution or transformation is wrapped in a
			// TransformInstructionException.
			throw new TransformInstructionException("TransformInstruction.04", exc);
		}
	}
}
