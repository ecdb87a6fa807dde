package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Common base of {@link Signer} and {@link Verifier}: holds the DOM document containing the
 * signature and the parameters for resolving the references of the signature.
 */
public abstract class SignatureHandler
{
	/**
	 * <code>true</code> if this handler creates a signature, <code>false</code> if it verifies
	 * one. Set by the subclasses.
	 */
	protected boolean useCase_;

	/**
	 * The DOM document containing the signature
	 */
	protected Document signatureDocOM_;

	/**
	 * <code>true</code> if the document has been schema validated while it was parsed
	 */
	protected boolean validated_;

	/**
	 * Type-safe parameter object to be passed to the URI resolvers
	 */
	protected URIResolverParameters uriResolverParameters_;

	/**
	 * The namespace declarations added to the document by
	 * {@link Transform#distributeNSDeclarations}, or <code>null</code> if none have been added
	 */
	protected List addedNSDecls_;

	/**
	 * Creates a handler with a new, empty DOM document.
	 *
	 * @param docURI the URI of the document; base for resolving relative references
	 * @exception SignatureHandlerException if the handler cannot be created
	 */
	protected SignatureHandler(URI docURI) throws SignatureHandlerException
	{
		// A document built from scratch is never marked as validated.
		this(DOMUtils.createDocumentFromScratch(), docURI);
	}

	/**
	 * Creates a handler for the passed DOM document.
	 *
	 * @param doc the DOM document containing (or going to contain) the signature
	 * @param docURI the URI of the document; base for resolving relative references
	 * @exception SignatureHandlerException if the handler cannot be created
	 */
	protected SignatureHandler(Document doc, URI docURI) throws SignatureHandlerException
	{
		signatureDocOM_ = doc;
		// Relative references of the signature are resolved against docURI.
		uriResolverParameters_ = new URIResolverParameters(docURI);
		validated_ = false;
		addedNSDecls_ = null;
	}

	/**
	 * Creates a handler for the XML document read from the passed stream. The document is
	 * schema validated while parsed if schema locations are given.
	 *
	 * @param xmlInput the stream containing the XML document
	 * @param docURI the URI of the document; base for resolving relative references
	 * @param schemaNamespaces the namespace(s) of the schema(s) used for validation (optional)
	 * @param schemaLocations the location(s) of the schema(s) used for validation (optional)
	 * @exception SignatureHandlerException if the document cannot be parsed or is not valid
	 */
	protected SignatureHandler(InputStream xmlInput, URI docURI, String schemaNamespaces,
							   String schemaLocations)
		throws SignatureHandlerException
	{
		// Only schemaLocations switches validation on; schemaNamespaces alone does not.
		int validation = (schemaLocations == null) ? DOMUtils.VALIDATION_NO_ : DOMUtils.VALIDATION_YES_;
		try {
			signatureDocOM_ = DOMUtils.createDocumentFromXMLInstance(xmlInput, docURI, validation,
																	 schemaNamespaces, schemaLocations);
		}
		catch (Exception e) {
			throw new SignatureHandlerException("SignatureHandler.01", e);
		}
		uriResolverParameters_ = new URIResolverParameters(docURI);
		// Set only after parsing succeeded, because a failed parse throws above. It records
		// whether validation was requested.
		validated_ = (validation == DOMUtils.VALIDATION_YES_);
		addedNSDecls_ = null;
	}

	/**
	 * Removes the namespace declarations which have been distributed in the document for
	 * processing the signature. A later signing or verification distributes them again.
	 */
	public void withdrawDistributedNSDeclarations()
	{
		// Does nothing if no declarations were distributed. Resetting to null makes a second call
		// harmless.
		if (addedNSDecls_ != null) {
			Transform.withdrawDistributedNSDeclarations(signatureDocOM_.getDocumentElement(),
														addedNSDecls_);
			addedNSDecls_ = null;
		}
	}
}
