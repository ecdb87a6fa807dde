/*
 * Wraps one XMLDSig Signature element and runs it either for signing or for verifying, depending
 * on the handler's useCase_ flag read in the constructor. For signing, signingInit appends an
 * empty SignedInfo child. The caller then adds references, a KeyInfo and Object children, and
 * calls sign(). sign() digests every reference, canonicalizes SignedInfo, signs it and inserts a
 * base64 SignatureValue element. For verifying, verifyingInit reads the existing SignedInfo,
 * SignatureValue and Object children. verify() then checks every reference digest and then the
 * signature value, building a key manager from the KeyInfo child when none was set. State shared
 * with the SignatureHandler covers addedNSDecls_, which is computed once by the first digest, sign
 * or verify call, and uriResolverParameters_, which is handed to key managers. Id attributes of
 * the signature, KeyInfo and Objects are kept registered with the owner document through DOMUtils.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents an XMLDSig signature. Implements the <i>SignerSignature</i>
 * interface for IXSIL signatures that are used with this API for signing and
 * the <i>VerifierSignature</i> interface for signatures that are used with this
 * API for verifying.
 */
class Signature implements SignerSignature, VerifierSignature {

    /**
     * The SignatureHandler instance associated with this Signature instance.
     */
    protected SignatureHandler signatureHandler_;

    /** The XMLDSig Signature element associated with this signature. */
    protected Element signatureDOMElem_;

    /** Holds the DOM element of the XMLDSig SignatureValue child element. */
    protected Element signatureValueDOMElem_;

    /** Holds the DOM element of the XMLDSig KeyInfo child element. */
    protected Element keyInfoDOMElem_;

    /** Holds the attribute node of the Id attribute. */
    protected Attr idAttr_;

    /** Holds the signed info of this signature. */
    protected SignedInfo signedInfo_;

    /**
     * Holds a VerifierKeyManager which may be set externally to enable key
     * retrieval from an external source.
     */
    protected VerifierKeyManager verifierKeyManager_;

    /** Holds the objects of this signature. */
    protected List objects_;

    /**
     * Creates a Signature object based on the Signature element passed as input
     * parameter. If <code>signatureHandler.useCase_</code> is true the
     * instance to be created should be used for creating a signature. If
     * <code>signatureHandler.useCase_</code> is false the instance is used for
     * verifying a given signature.
     * 
     * @param signatureDOMElement
     *                The XMLDSig Signature element holding the signature to be
     *                processed by this instance.
     * @param signatureHandler
     *                The associated SignatureHandler instance.
     * @exception SignatureException
     *                    If creation or verifying of the signature object fails.
     */
    protected Signature(Element signatureDOMElement,
            SignatureHandler signatureHandler) throws SignatureException {
        // The handler is stored before either init method runs, because both pass
        // signatureHandler_ on to the SignedInfo constructor. Later methods also read its
        // useCase_, addedNSDecls_ and uriResolverParameters_ fields.
        signatureHandler_ = signatureHandler;
        // A true flag builds a new SignedInfo child under the given element. A false flag parses
        // the existing children and fails if SignedInfo or SignatureValue is absent.
        if (signatureHandler_.useCase_) {
            // perform init for signing case
            signingInit(signatureDOMElement);
        } else {
            // perform init for verifying case
            verifyingInit(signatureDOMElement);
        }
    }

    //
    // Methods from SignerSignature Interface
    //

    /**
     * Sets the Id attribute of this Signature. The Id, if existing, will be
     * included in an "Id" attribute. Setting the Id to null removes the Id.
     * 
     * @param id
     *                The new Id for the Signature; null if no Id is to be
     *                included.
     */
    public void setId(String id) {
        // read before the attribute is set: an existing Id attribute node is changed in place
        String formerId = getId();
        // The attribute is written in the XMLDSig attribute namespace with an empty prefix. The Id
        // table registration is handled separately below, so both steps must stay in step.
        DOMUtils.setAttribute(signatureDOMElem_,
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
        // The former Id is unregistered before the new one is registered. Setting "sig1" again
        // over "sig1" therefore ends with "sig1" still registered, not removed.
        try {
            if (formerId != null) {
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
                        formerId);
            }
            if (id != null) {
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
                        signatureDOMElem_, id);
            }
        } catch (DOMUtilsException e) {
            // setId declares no checked exceptions, so DOMUtilsException is wrapped in an
            // unchecked exception. The attribute on the element has already been changed when this
            // is thrown.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
        // The attribute node is read back from the element rather than built here, so getId
        // reflects what is actually on the element. A null id leaves idAttr_ null, and getId then
        // returns null.
        idAttr_ = (id == null) ? null : signatureDOMElem_.getAttributeNodeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    }

    /*
     * Documentation see interface.
     */
    public String getId() {
        // After verifyingInit this is the parsed element's Id attribute, or null if it has none.
        // After signingInit it stays null until setId is called.
        return (idAttr_ == null) ? null : idAttr_.getValue();
    }

    /*
     * Documentation see interface.
     */
    public SignerSignedInfo getSignerSignedInfo() {
        // The same SignedInfo instance backs both the signer view returned here and the verifier
        // view returned by getVerifierSignedInfo.
        return signedInfo_;
    }

    /*
     * Documentation see interface.
     */
    public void setKeyManager(SignerKeyManager signerKeyManager)
            throws SignatureException {
        // There are four cases. With no current KeyInfo and a new one, the new one is inserted.
        // With both, the old one is replaced. With a current one and no new one (including a null
        // manager), the old one is removed. With neither, nothing changes.
        try {
            Element keyInfoElement = null;
            if (signerKeyManager != null) {
                keyInfoElement = signerKeyManager.getKeyInfo();
            }
            if (keyInfoDOMElem_ == null) {
                if (keyInfoElement != null) {
                    // signerKeyManager cannot be null here, because keyInfoElement is only
                    // non-null when a manager supplied it.
                    if (signerKeyManager.getId() != null) {
                        DOMUtils.registerID(
                                signatureDOMElem_.getOwnerDocument(),
                                keyInfoElement, signerKeyManager.getId());
                    }
                    // XMLDSig requires KeyInfo to come before any Object child, so the first
                    // Object child (index 1) is looked up as the insertion point.
                    Element firstObjectElement = DOMUtils
                            .getChildElementByTagNameNS(signatureDOMElem_,
                                    "http://www.w3.org/2000/09/xmldsig#",
                                    "Object",
                                    1);
                    if (firstObjectElement == null) {
                        // set KeyInfo as last child of Signature element
                        signatureDOMElem_.appendChild(keyInfoElement);
                    } else {
                        // insert KeyInfo before the first Object element
                        signatureDOMElem_.insertBefore(keyInfoElement,
                                firstObjectElement);
                    }
                }
            } else {
                // remove Id attribute of KeyInfo element from document's
                // idTable if not empty
                String id = keyInfoDOMElem_
                        .getAttributeNS(
                                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                "Id");
                // DOM getAttributeNS returns an empty string for a missing attribute, so only an
                // Id that actually exists is unregistered.
                if (!"".equals(id)) {
                    DOMUtils
                            .unregisterID(signatureDOMElem_.getOwnerDocument(),
                                    id);
                }
                if (keyInfoElement != null) {
                    if (signerKeyManager.getId() != null) {
                        DOMUtils.registerID(
                                signatureDOMElem_.getOwnerDocument(),
                                keyInfoElement, signerKeyManager.getId());
                    }
                    // replaceChild keeps the old KeyInfo's position, so its order relative to
                    // SignatureValue and the Object children is preserved.
                    signatureDOMElem_.replaceChild(keyInfoElement,
                            keyInfoDOMElem_);
                } else {
                    // Reached with a null manager, or with one whose getKeyInfo returned null. The
                    // signature then carries no KeyInfo at all.
                    signatureDOMElem_.removeChild(keyInfoDOMElem_);
                }
            }
            // remember the KeyInfo element now present in the signature
            keyInfoDOMElem_ = keyInfoElement;
        } catch (Exception e) {
            // Any failure, DOM errors included, skips the keyInfoDOMElem_ assignment above, so the
            // field keeps referring to the previous element.
            throw new SignatureException("Signature.13", e);
        }
    }

    //
    // Methods from VerifierSignature Interface
    //
    /*
     * Documentation see interface.
     */
    public VerifierSignedInfo getVerifierSignedInfo() {
        // Verifiers receive the same SignedInfo object that was parsed in verifyingInit.
        return signedInfo_;
    }

    /*
     * Documentation see interface.
     */
    public void setKeyManager(VerifierKeyManager verifierKeyManager) {
        // A manager set here before verify() or getKeyManager() is used instead of one built from
        // the KeyInfo child. Setting null lets the next call build one lazily again.
        verifierKeyManager_ = verifierKeyManager;
    }

    /*
     * Documentation see interface.
     */
    public VerifierKeyManager getKeyManager() throws SignatureException {
        // The manager is built lazily and cached in verifierKeyManager_, so verify() and later
        // calls reuse it. Without a KeyInfo child and without an external manager, this returns
        // null.
        if (verifierKeyManager_ == null) {
            // if no key manager set yet, check if key info is available
            try {
                Element keyInfoElement = DOMUtils.getChildElementByTagNameNS(
                        signatureDOMElem_,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "KeyInfo", 1);
                if (keyInfoElement != null) {
                    // The class is named by the IXSIL init property and is created through its
                    // no-argument constructor. A class that cannot be loaded or instantiated, or
                    // that does not implement VerifierKeyManager, ends up wrapped as Signature.12.
                    verifierKeyManager_ = (VerifierKeyManager) Class.forName(
                            IXSILInit
                                    .getInitProperty("VerifierKeyManager.ImplementingClass"))
                            .newInstance();
                    // The handler's URI resolver parameters are set before setKeyInfo, so the
                    // manager is already configured with them when it is given the KeyInfo
                    // element.
                    verifierKeyManager_
                            .setURIResolverParameters(signatureHandler_.uriResolverParameters_);
                    verifierKeyManager_.setKeyInfo(keyInfoElement);
                }
            } catch (Exception e) {
                throw new SignatureException("Signature.12", e);
            }
        }
        return verifierKeyManager_;
    }

    //
    // Methods from SignerSignature and VerifierSignature Interface
    //
    /*
     * Documentation see interface.
     */
    public Object createObject(String content) {
        // Each createObject variant only builds an Object bound to the owner document; nothing is
        // attached to the signature. The result must be passed to addObject to become a child
        // element. Null content is rejected by checkArgForNull.
        Utils.checkArgForNull(content, "content");
        return new Object(signatureDOMElem_.getOwnerDocument(), content);
    }

    /*
     * Documentation see interface.
     */
    public Object createObject(DocumentFragment content) {
        Utils.checkArgForNull(content, "content");
        return new Object(signatureDOMElem_.getOwnerDocument(), content);
    }

    /*
     * Documentation see interface.
     */
    public Object createObject(Element content) {
        Utils.checkArgForNull(content, "content");
        return new Object(signatureDOMElem_.getOwnerDocument(), content);
    }

    /*
     * Documentation see interface.
     */
    public Object createObject(SignerSignatureProperties signatureProperties) {
        Utils.checkArgForNull(signatureProperties, "signatureProperties");
        // The argument is cast to this package's SignatureProperties type. Any other
        // implementation of the interface fails here with a ClassCastException.
        return new Object(signatureDOMElem_.getOwnerDocument(),
                (SignatureProperties) signatureProperties);
    }

    /*
     * Documentation see interface.
     */
    public Object createObject(SignerManifest manifest) {
        Utils.checkArgForNull(manifest, "manifest");
        // As with signature properties, only this package's Manifest type is accepted by the cast.
        return new Object(signatureDOMElem_.getOwnerDocument(), (Manifest) manifest);
    }

    /*
     * Documentation see interface.
     */
    public Object addObject(Object object) {
        Utils.checkArgForNull(object, "object");
        // Adding an object that is already added returns null and changes nothing. Together with
        // removeObject, the addedToSignature_ flag keeps add and remove paired.
        if (object.addedToSignature_)
            return null;
        object.addedToSignature_ = true;
        try {
            // Register Id and local Ids of added object
            if (object.containedElemsWithID_ != null) {
                Iterator iterator = object.containedElemsWithID_.iterator();
                while (iterator.hasNext()) {
                    Element currElem = (Element) iterator.next();
                    String id = currElem.getAttributeNS(
                            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                            "Id");
                    DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
                            currElem, id);
                }
            }

            // The object's own Id is bound to its container element, which is the element that is
            // appended below.
            if (object.id_ != null) {
                DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(),
                        object.containerDOMElem_, object.id_);
            }
        } catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

        // The list is created lazily. A null objects_ means no objects, and getObjects treats a
        // null list and an empty list the same way.
        if (objects_ == null) {
            objects_ = new ArrayList();
        }
        objects_.add(object);
        // The container is appended as the last child, so Objects stay after SignedInfo,
        // SignatureValue and KeyInfo. setKeyManager and sign insert their elements before the
        // first Object to keep that order.
        signatureDOMElem_.appendChild(object.containerDOMElem_);
        return object;
    }

    /*
     * Documentation see interface.
     */
    public Object[] getObjects() {
        // An empty signature yields null, not an empty array, so callers must check for null. The
        // list entries are copied into a typed array.
        if (objects_ == null || objects_.size() == 0)
            return null;
        Object[] objects = new Object[objects_.size()];
        for (int i = 0; i < objects_.size(); i++) {
            objects[i] = (Object) objects_.get(i);
        }
        return objects;
    }

    /*
     * Documentation see interface.
     */
    public Object removeObject(Object object) {
        Utils.checkArgForNull(object, "object");
        // An object that is not currently added, or was already removed, returns null and leaves
        // the document unchanged.
        if (!object.addedToSignature_)
            return null;
        object.addedToSignature_ = false;
        try {
            if (object.containedElemsWithID_ != null) {
                Iterator iterator = object.containedElemsWithID_.iterator();
                while (iterator.hasNext()) {
                    Element currElem = (Element) iterator.next();
                    String id = currElem.getAttributeNS(
                            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                            "Id");
                    // This mirrors addObject. The Id values are read again from the contained
                    // elements at removal time and unregistered from the owner document.
                    DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
                            id);
                }

            }
            if (object.id_ != null) {
                DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
                        object.id_);
            }
        } catch (DOMUtilsException e) {
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
        // The object is dropped from both the list and the DOM. Its flag has been reset above, so
        // the same instance can be passed to addObject again.
        objects_.remove(object);
        signatureDOMElem_.removeChild(object.containerDOMElem_);
        return object;
    }

    /*
     * Documentation see interface.
     */
    public void computeDigestInputs() throws SignatureException {
        // Namespace declarations are distributed only once per handler. Whichever of
        // computeDigestInputs, sign or verify runs first fills addedNSDecls_, and the others then
        // skip this step.
        if (signatureHandler_.addedNSDecls_ == null) {
            signatureHandler_.addedNSDecls_ = Transform
                    .distributeNSDeclarations(signatureDOMElem_, true);
        }
        // The returned array must have the runtime type Reference[] for this cast to succeed.
        Reference[] signerReferences = (Reference[]) signedInfo_
                .getSignerReferences();
        // Every reference's transform chain is run up to the count given by getTransformsNumber. A
        // failure is reported with a one-based index, so a failure at i = 2 names reference 3.
        for (int i = 0; i < signerReferences.length; i++) {
            try {
                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "---------- Compute digest input for ");
                    // The "000" pattern pads the one-based index, so the seventh reference prints
                    // as "007".
                    IXSILInit.getDebugLogPrintStream().print(
                            new DecimalFormat("000").format(i + 1));
                    IXSILInit.getDebugLogPrintStream().println(
                            ". Reference in SignedInfo: Start --------");
                }
                signerReferences[i].internalProcessTransforms(
                        signerReferences[i].getTransformsNumber(), true, false);
                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "----------- Compute digest input for ");
                    IXSILInit.getDebugLogPrintStream().print(
                            new DecimalFormat("000").format(i + 1));
                    IXSILInit.getDebugLogPrintStream().println(
                            ". Reference in SignedInfo: End ---------");
                }
            } catch (Exception e) {
                // The one-based reference index is passed as the message argument for
                // Signature.14.
                java.lang.Object[] args = { new Integer(i + 1) };
                throw new SignatureException("Signature.14", args, e);
            }
        }
    }

    /*
     * Documentation see interface.
     */
    public void sign() throws SignatureException {
        try {
            if (signatureHandler_.addedNSDecls_ == null) {
                signatureHandler_.addedNSDecls_ = Transform
                        .distributeNSDeclarations(signatureDOMElem_, true);
            }
            // The digests are computed before SignedInfo is canonicalized. Their DigestValue
            // elements live inside SignedInfo, so signing first would cover stale or missing
            // digests.
            Reference[] signerReferences = (Reference[]) signedInfo_
                    .getSignerReferences();
            for (int i = 0; i < signerReferences.length; i++) {
                try {
                    if (IXSILInit.getPrintDebugLog()) {
                        IXSILInit.getDebugLogPrintStream().print(
                                "---------- Compute digest value for ");
                        IXSILInit.getDebugLogPrintStream().print(
                                new DecimalFormat("000").format(i + 1));
                        IXSILInit.getDebugLogPrintStream().println(
                                ". Reference in SignedInfo: Start --------");
                    }
                    signerReferences[i].computeDigest();
                    if (IXSILInit.getPrintDebugLog()) {
                        IXSILInit.getDebugLogPrintStream().print(
                                "----------- Compute digest value for ");
                        IXSILInit.getDebugLogPrintStream().print(
                                new DecimalFormat("000").format(i + 1));
                        IXSILInit.getDebugLogPrintStream().println(
                                ". Reference in SignedInfo: End ---------");
                    }
                } catch (Exception e) {
                    java.lang.Object[] args = { new Integer(i + 1) };
                    // The first failing reference stops signing. Its one-based index is reported
                    // with Signature.13, and no SignatureValue is written.
                    throw new SignatureException("Signature.13", args, e);
                }
            }

            // The expression selects the context node and every descendant, attribute and
            // namespace node beneath SignedInfo. This gives the full node-set that
            // canonicalization takes as input.
            XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
            xPathUtils.setupContext(
                    "(.//. | .//@* | .//namespace::*)",
                    signedInfo_.signedInfoDOMElem_, null, null);
            NodeList nodeSetInput = xPathUtils
                    .selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm canonicalizationAlg = signedInfo_
                    .getCanonicalizationAlgorithm();
            // A missing canonicalization algorithm raises Signature.11, which the catch block at
            // the end rethrows unchanged.
            if (canonicalizationAlg == null) {
                throw new SignatureException("Signature.11");
            }
            canonicalizationAlg.setInput(nodeSetInput);
            Date before = new Date();
            InputStream inputForSignatureAlg = canonicalizationAlg
                    .canonicalize();
            Date after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String duration = new DecimalFormat("00000")
                        .format((after.getTime() - before.getTime()));
                IXSILInit
                        .getDebugLogPrintStream()
                        .print(
                                "------------------- Canonicalized Signedinfo: Start of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "------------------");
                // Logging reads the stream to its end, so it is replaced by a byte-array stream
                // over the same bytes. Without this copy the signature algorithm would receive an
                // exhausted stream.
                byte[] siBytes = Utils.readFromInputStream(inputForSignatureAlg);
                IXSILInit.getDebugLogPrintStream().println(new String(siBytes));
                inputForSignatureAlg = new ByteArrayInputStream(siBytes); // copy
                                                                          // stream
                IXSILInit.getDebugLogPrintStream().print(
                        "---------- Canonicalized Signedinfo: End of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "(Duration = " + duration + "ms) --------");
            }

            // The signature algorithm is taken from SignedInfo, and it must already hold its
            // signing key before sign() is called.
            SignatureAlgorithm signingAlg = signedInfo_
                    .getSignatureAlgorithm();
            if (signingAlg == null) {
                throw new SignatureException("Signature.06");
            }
            // Only the canonical SignedInfo bytes are signed. The references count only through
            // their digest values inside SignedInfo.
            signingAlg.setInput(inputForSignatureAlg);
            before = new Date();
            InputStream signatureValueStream = signingAlg.sign();
            after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String duration = new DecimalFormat("00000")
                        .format((after.getTime() - before.getTime()));
                IXSILInit.getDebugLogPrintStream().print(
                        "------------------------ SignatureValue: "
                                + "Start of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "-----------------------");
                byte[] svBytes = Utils.readFromInputStream(signatureValueStream);
                IXSILInit.getDebugLogPrintStream().println(
                        Utils.byteArrayToString(svBytes));
                // As with SignedInfo, the logged stream is replaced by a copy so that the base64
                // step below still sees every byte.
                signatureValueStream = new ByteArrayInputStream(svBytes); // copy
                                                                   // stream
                IXSILInit.getDebugLogPrintStream().print(
                        "-------------- SignatureValue: End of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "(Duration = " + duration + "ms) --------------");
            }

            // The raw signature bytes are base64-encoded, because the SignatureValue content is
            // text.
            byte[] signatureValueBytes = Utils
                    .base64Encode(Utils.readFromInputStream(signatureValueStream));
            // Calling sign() again removes the previous SignatureValue first, so the element never
            // holds two of them.
            if (signatureValueDOMElem_ != null) {
                signatureDOMElem_.removeChild(signatureValueDOMElem_);
            }
            // The qualified name is the configured prefix followed directly by the local name. A
            // prefix property of "dsig:" gives "dsig:SignatureValue", so any non-empty prefix must
            // include its colon.
            signatureValueDOMElem_ = signatureDOMElem_.getOwnerDocument()
                    .createElementNS(
                            "http://www.w3.org/2000/09/xmldsig#",
                            IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                                    + "SignatureValue");
            Text signatureValueText = signatureDOMElem_.getOwnerDocument()
                    .createTextNode(new String(signatureValueBytes));
            signatureValueDOMElem_.appendChild(signatureValueText);
            // SignatureValue is placed before KeyInfo if one exists, otherwise before the first
            // Object, otherwise at the end. This keeps the XMLDSig child order SignedInfo,
            // SignatureValue, KeyInfo, Object.
            Element firstObjElemOrKeyInfoElem = DOMUtils
                    .getChildElementByTagNameNS(signatureDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#",
                            "KeyInfo", 1);
            if (firstObjElemOrKeyInfoElem == null) {
                firstObjElemOrKeyInfoElem = DOMUtils
                        .getChildElementByTagNameNS(signatureDOMElem_,
                                "http://www.w3.org/2000/09/xmldsig#",
                                "Object", 1);
            }
            if (firstObjElemOrKeyInfoElem == null) {
                signatureDOMElem_.appendChild(signatureValueDOMElem_);
            } else {
                signatureDOMElem_.insertBefore(signatureValueDOMElem_,
                        firstObjElemOrKeyInfoElem);
            }

            if (IXSILInit.getPrintDebugLog()) {
                IXSILInit.getDebugLogPrintStream().print(
                        "\n----------------------------------------");
                IXSILInit
                        .getDebugLogPrintStream()
                        .println("----------------------------------------");
                IXSILInit
                        .getDebugLogPrintStream()
                        .println("Signature has been created successfully!");
                IXSILInit.getDebugLogPrintStream().print(
                        "----------------------------------------");
                IXSILInit
                        .getDebugLogPrintStream()
                        .println("----------------------------------------\n");
            }
        } catch (Exception e) {
            // SignatureExceptions raised inside the block (Signature.06, .11, .13) pass through
            // unchanged. Every other exception is wrapped as Signature.07.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            throw new SignatureException("Signature.07", e);
        }
    }

    /*
     * Documentation see interface.
     */
    public void verify() throws SignatureException {
        try {
            // Complete namespace declarations
            if (signatureHandler_.addedNSDecls_ == null) {
                signatureHandler_.addedNSDecls_ = Transform
                        .distributeNSDeclarations(signatureDOMElem_, true);
            }

            // Verify digests
            Reference[] verifierReferences = (Reference[]) signedInfo_
                    .getSignerReferences();
            // The loop stops at the first reference whose digest does not match and reports it
            // with its one-based index as Signature.09. Later references and the signature value
            // are then not checked.
            for (int i = 0; i < verifierReferences.length; i++) {
                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "------------------- Verify "
                                    + new DecimalFormat("000").format(i + 1));
                    IXSILInit.getDebugLogPrintStream().println(
                            ". Reference in SignedInfo: Start -----------------");
                }
                boolean refOk = verifierReferences[i]
                        .internalVerifyDigest();
                if (IXSILInit.getPrintDebugLog()) {
                    IXSILInit.getDebugLogPrintStream().print(
                            "-------------------- Verify "
                                    + new DecimalFormat("000").format(i + 1));
                    IXSILInit
                            .getDebugLogPrintStream()
                            .println(
                                    ". Reference in SignedInfo: End ------------------");
                }
                if (!refOk) {
                    java.lang.Object[] args = { new Integer(i + 1) };
                    throw new SignatureException("Signature.09", args);
                }
            }

            // The same node-set selection used by sign() is applied, so verification canonicalizes
            // exactly the nodes that signing did.
            XPathUtilsInterface xPathUtils = XPathUtilsInterface.getInstance();
            xPathUtils.setupContext(
                    "(.//. | .//@* | .//namespace::*)",
                    signedInfo_.signedInfoDOMElem_, null, null);
            NodeList nodeSetInput = xPathUtils
                    .selectNodeSet(signedInfo_.signedInfoDOMElem_);
            CanonicalizationAlgorithm canonicalizationAlg = signedInfo_
                    .getCanonicalizationAlgorithm();
            canonicalizationAlg.setInput(nodeSetInput);
            Date before = new Date();
            InputStream inputForSignatureAlg = canonicalizationAlg
                    .canonicalize();
            Date after = new Date();
            if (IXSILInit.getPrintDebugLog()) {
                String duration = new DecimalFormat("00000")
                        .format((after.getTime() - before.getTime()));
                IXSILInit
                        .getDebugLogPrintStream()
                        .print(
                                "------------------- Canonicalized Signedinfo: Start of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "------------------");
                byte[] siBytes = Utils.readFromInputStream(inputForSignatureAlg);
                IXSILInit.getDebugLogPrintStream().println(new String(siBytes));
                // The logged canonical bytes are copied back into a fresh stream, so the algorithm
                // still receives the full input.
                inputForSignatureAlg = new ByteArrayInputStream(siBytes); // copy
                                                                          // stream
                IXSILInit.getDebugLogPrintStream().print(
                        "---------- Canonicalized Signedinfo: End of output ");
                IXSILInit.getDebugLogPrintStream().println(
                        "(Duration = " + duration + "ms) --------");
            }

            // The SignatureValue text is taken from its first child node and base64-decoded into
            // the raw bytes that the algorithm compares against.
            byte[] rawSignatureValueBytes = Utils
                    .base64Decode(signatureValueDOMElem_.getFirstChild()
                            .getNodeValue().getBytes());
            SignatureAlgorithm signatureAlg = signedInfo_
                    .getSignatureAlgorithm();
            // The key is resolved only when the algorithm reports that it has no verifier key.
            // Otherwise it verifies with the key it already holds, and no key manager is
            // consulted.
            if (signatureAlg.verifierKeyUnknown()) {
                // Get key info from key info child element or from external key
                // manager
                if (verifierKeyManager_ == null) {
                    // With no external manager, the first KeyInfo child is the only key source.
                    // Its absence fails verification as Signature.05.
                    Element keyInfoElement = DOMUtils
                            .getChildElementByTagNameNS(signatureDOMElem_,
                                    "http://www.w3.org/2000/09/xmldsig#",
                                    "KeyInfo",
                                    1);
                    if (keyInfoElement == null) {
                        throw new SignatureException("Signature.05");
                    }
                    // The manager is built the same way as in getKeyManager and stored in
                    // verifierKeyManager_, so a later getKeyManager call returns this same
                    // instance.
                    verifierKeyManager_ = (VerifierKeyManager) Class
                            .forName(
                                    IXSILInit
                                            .getInitProperty("VerifierKeyManager.ImplementingClass"))
                            .newInstance();
                    verifierKeyManager_
                            .setURIResolverParameters(this.signatureHandler_.uriResolverParameters_);
                    verifierKeyManager_.setKeyInfo(keyInfoElement);
                }
                // A manager set through setKeyManager takes precedence over the KeyInfo element,
                // because the block above is skipped whenever the field is non-null.
                signatureAlg.setVerifierKey(verifierKeyManager_
                        .getVerifierKey());
            }
            signatureAlg.setInput(inputForSignatureAlg);
            before = new Date();
            // A false result is turned into Signature.10, so a normal return from verify() means
            // that every digest and the signature value matched.
            boolean verified = signatureAlg
                    .verify(new ByteArrayInputStream(rawSignatureValueBytes));
            after = new Date();
            if (!verified) {
                throw new SignatureException("Signature.10");
            } else {
                if (IXSILInit.getPrintDebugLog()) {
                    String duration = new DecimalFormat("00000")
                            .format((after.getTime() - before.getTime()));
                    IXSILInit.getDebugLogPrintStream().print(
                            "\n----------------------------------------");
                    IXSILInit
                            .getDebugLogPrintStream()
                            .println("----------------------------------------");
                    IXSILInit
                            .getDebugLogPrintStream()
                            .println(
                                    "Signature has been verified successfully! "
                                            + "(Duration = " + duration
                                            + "ms) ");
                    IXSILInit
                            .getDebugLogPrintStream()
                            .print(
                                    "----------------------------------------");
                    IXSILInit
                            .getDebugLogPrintStream()
                            .println("----------------------------------------\n");
                }
            }
        } catch (Exception e) {
            // SignatureExceptions such as Signature.05, .09 and .10 are rethrown unchanged. Any
            // other failure, including a malformed SignatureValue, becomes Signature.08.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            throw new SignatureException("Signature.08", e);
        }
    }

    /*
     * Documentation see interface.
     */
    public Element getSignatureDOMElement() {
        // The live element is returned, so changes made through it are seen by all later
        // operations on this signature.
        return signatureDOMElem_;
    }

    /**
     * Internal method. Performs the signature setup for signing use case.
     * 
     * @param signatureDOMElement
     *                The XMLDSIG element representing the signature to be
     *                created.
     * @exception SignatureException
     *                    If an error occurs.
     */
    protected void signingInit(Element signatureDOMElement)
            throws SignatureException {
        try {
            // In signing mode keyInfoDOMElem_ starts null, so the first setKeyManager call inserts
            // a KeyInfo rather than replacing one.
            signatureDOMElem_ = signatureDOMElement;
            // Set Id attribute related entries
            idAttr_ = null;
            // Create SignedInfo element
            Element signedInfoElem = signatureDOMElem_.getOwnerDocument()
                    .createElementNS(
                            "http://www.w3.org/2000/09/xmldsig#",
                            IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                                    + "SignedInfo");
            // SignedInfo is appended as the element's last child at this point. KeyInfo,
            // SignatureValue and Object elements are later placed after it by setKeyManager, sign
            // and addObject.
            signatureDOMElem_.appendChild(signedInfoElem);
            // SignedInfo receives the same handler, so it works in the same use case as this
            // signature.
            signedInfo_ = new SignedInfo(signedInfoElem, signatureHandler_);

            // Set SignatureValue related entries
            signatureValueDOMElem_ = null;
            // Set Object related entries
            objects_ = null;
        } catch (Exception e) {
            // Any failure while building SignedInfo is reported as Signature.04.
            throw new SignatureException("Signature.04", e);
        }
    }

    /**
     * Internal method. Performs the signature setup for verifying use case.
     * 
     * @param signatureDOMElement
     *                The XMLDSig element representing the signature to be
     *                verified.
     * @exception SignatureException
     *                    If an error occurs.
     */
    protected void verifyingInit(Element signatureDOMElement)
            throws SignatureException {
        try {
            signatureDOMElem_ = signatureDOMElement;
            // Set Id attribute related entries
            idAttr_ = signatureDOMElem_.getAttributeNodeNS(
                    IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
            // Set SignedInfo related entries
            Element signedInfoElem = DOMUtils.getChildElementByTagNameNS(
                    signatureDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "SignedInfo", 1);
            // A Signature element without a SignedInfo child is rejected as Signature.01.
            if (signedInfoElem == null) {
                throw new SignatureException("Signature.01");
            }
            signedInfo_ = new SignedInfo(signedInfoElem, signatureHandler_);
            // Set SignatureValue related entries
            signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(
                    signatureDOMElem_,
                    "http://www.w3.org/2000/09/xmldsig#",
                    "SignatureValue", 1);
            // A Signature element without a SignatureValue child is rejected as Signature.02, so
            // verify() can rely on this field being set.
            if (signatureValueDOMElem_ == null) {
                throw new SignatureException("Signature.02");
            }
            Element objectElem;
            // The index is one-based and the loop ends at the first missing Object. With two
            // Object children, i = 1 and i = 2 succeed and i = 3 returns null, so objects_ holds
            // two entries. With none, objects_ stays null. KeyInfo is not read here; getKeyManager
            // and verify look it up when needed.
            for (int i = 1; (objectElem = DOMUtils
                    .getChildElementByTagNameNS(signatureDOMElem_,
                            "http://www.w3.org/2000/09/xmldsig#",
                            "Object", i)) != null; i++) {
                if (objects_ == null) {
                    objects_ = new ArrayList();
                }
                objects_.add(new Object(objectElem, signatureDOMElem_
                        .getOwnerDocument()));
            }
        } catch (Exception e) {
            // The Signature.01 and Signature.02 exceptions raised above pass through unchanged.
            // Any other failure, including one from the SignedInfo or Object constructors, becomes
            // Signature.03.
            if (e instanceof SignatureException)
                throw (SignatureException) e;
            throw new SignatureException("Signature.03", e);
        }
    }

}
