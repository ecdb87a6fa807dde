package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.RetrievalMethodException;
import iaik.ixsil.exceptions.TransformInstructionException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the KeyInfo <code>RetrievalMethod</code> element as follows:
 *        <pre>
 *         &lt;!ELEMENT RetrievalMethod (Transforms?)&gt;
 *         &lt;!ATTLIST RetrievalMethod
 *            URI       CDATA #REQUIRED
 *            Type    CDATA #IMPLIED &gt;
 *        </pre>
 * The <code>RetrievalMethod</code> element is used to identify <code>KeyInfo</code> that may be used to obtain a verification key.
 * It can be either <code>X509Data</code>, <code>{R|D}SAKeyValue</code>, or a raw X.509 certificate.
 * The <code>Type</code> attribute is used to determine whether the referenced <code>KeyInfo</code> can be processed.
 * The <code>Transforms</code> element is used to specify how the
 * to-be-retrieved object is transformed to its final, usable form.
 * <p>
 * The KeyInfo retrieval methods are used by this class to determine a verification key. A warning is logged into the IXSIL debug log stream
 * ({@link IXSILInit#getDebugLogPrintStream()}) each time a KeyInfo retrieval method could not be converted
 * into a verification key (these warnings are issued only if {@link IXSILInit#getPrintDebugLog()} yields <code>true</code>).
 * @see RetrievalMethod
 * @see KeyProviderInterface
 */
public class KeyProviderImplRetrievalMethod implements KeyProviderInterface {
  
  /**
   * Holds the set of {@link RetrievalMethod}s to be processed for retrieving a public key.
   */
  protected Vector retrievalMethods_;
  
  /**
   * Necessary to create elements.
   */
  protected Document signatureDOMDoc_;
  
  /**
   * Holds the trust manager used for verifying x509 certificates. If null, no trust manager is set.
   */
  protected X509TrustManagerInterface x509DataTrustManager_;
  
  /**
   * Holds the URI resolver parameters for resolving URI References in RetrievalMethods.
   */
  protected URIResolverParameters uRIResolverParameters_;

  /**
   * Creates a new <code>KeyProviderImplRetrievalMethod</code> instance with no signature DOM document set.
   * If a signature DOM document is to be used, use {@link #KeyProviderImplRetrievalMethod(Document)} instead.
   * The <code>setURIResolverParameters</code> method should be called before processing this object.
   */
  public KeyProviderImplRetrievalMethod() {
    // signatureDOMDoc_ stays null with this constructor.
    retrievalMethods_ = new Vector();
  }

  /**
   * Creates a new <code>KeyProviderImplRetrievalMethod</code> instance.
   * A DOM document must be passed to the new instance, as it will be used for creating DOM elements.
   * If it is to be used for verification only, use the {@link #KeyProviderImplRetrievalMethod()} instead.
   * The <code>setURIResolverParameters</code> method should be called before processing this object.
   * @param signatureDOMDoc the DOM document to be used for creating DOM elements.
   * @exception IllegalArgumentException if <code>signatureDOMDoc</code> is <code>null</code>
   */
  public KeyProviderImplRetrievalMethod(Document signatureDOMDoc) {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;
    retrievalMethods_ = new Vector();
  }

  /**
   * Attempts to add the specified {@link RetrievalMethod} at the specified index
   * in the list of <code>RetrievalMethod</code>s to be processed for retrieving a public key.
   * Note: If the specified position pos is 0 or 1, then this
   * <code>RetrievalMethod</code> will be processed first or second,
   * respectively, when searching for the verification key.
   * @param retMeth the <code>RetrievalMethod</code> to be added
   * @param pos the position where the specified <code>RetrievalMethod</code> is
   *        to be inserted
   * @return  Returns the inserted <code>RetrievalMethod</code>, or <code>null</code>
   *          if <code>pos</code> is not in the valid range
   * @exception IllegalArgumentException if <code>retMeth</code> is <code>null</code>
   * @see #getRetrievalMethodNumber()
   */
  public RetrievalMethod insertRetrievalMethodAt(RetrievalMethod retMeth,
      int pos) {
    
    Utils.checkArgForNull(retMeth, "retMeth");
    // pos may equal the current size, which appends. For example, with 2 methods pos 2 appends,
    // while pos 3 returns null and leaves the list unchanged.
    if (pos < 0 || pos > retrievalMethods_.size()) 
      return null;
    
    retrievalMethods_.insertElementAt(retMeth, pos);
    return retMeth;
  }

  /**
   * Returns the {@link RetrievalMethod} at the specified position in the list of <code>RetrievalMethod</code>s to be processed
   * for retrieving a public key.
   * @param pos an index in the list of <code>RetrievalMethod</code>s
   * @return  The <code>RetrievalMethod</code> at the specified
   *          position or <code>null</code> if <code>pos</code> is
   *          not in the valid range
   * @see #getRetrievalMethodNumber()
   */
  public RetrievalMethod getRetrievalMethodAt(int pos) {
    // Unlike insertRetrievalMethodAt, pos equal to the size is out of range here.
    if (pos < 0 || pos >= retrievalMethods_.size()) 
      return null;
    return (RetrievalMethod)retrievalMethods_.elementAt(pos);
  }

  /**
   * Removes the {@link RetrievalMethod} at the specified position in the list of <code>RetrievalMethod</code>s to be processed
   * for retrieving a public key.
   * Recall that the number of <code>RetrievalMethod</code>s can be found by
   * {@link #getRetrievalMethodNumber()}.
   * @param pos an index in the list of <code>RetrievalMethod</code>s
   * @return  The removed <code>RetrievalMethod</code> or
   *          <code>null</code> if <code>pos</code> is not in the
   *          valid range
   * @see #getRetrievalMethodNumber()
   */
  public RetrievalMethod removeRetrievalMethodAt(int pos) {
    if (pos < 0 || pos >= retrievalMethods_.size()) return null;
    RetrievalMethod removed = (RetrievalMethod)retrievalMethods_.elementAt(pos);
    retrievalMethods_.removeElementAt(pos);
    return removed;
  }

  /**
   * Returns the number of <code>RetrievalMethod</code>s to be processed for retrieving a public key.
   * @return the number of <code>RetrievalMethod</code>s known
   * @see RetrievalMethod
   */
  public int getRetrievalMethodNumber() {
    return retrievalMethods_.size();
  }

  /*** KeyProviderInterface begin ***/

  /**
   * {@inheritDoc}
   */
  public Element[] getKeyInfoSubelements() {
    // Returns each RetrievalMethod's own DOM element in list order. An empty list gives an empty
    // array.
    Element retrievalMethodElems[] = new Element[retrievalMethods_.size()];
    
    for (int i = 0; i < retrievalMethods_.size(); i++) {
      retrievalMethodElems[i] = ((RetrievalMethod)retrievalMethods_.get(i)).toElement();
    }  
    
    return retrievalMethodElems;
  }

  /**
   * {@inheritDoc}
   * @exception iaik.ixsil.exceptions.KeyProviderException if one of <code>elems</code> is not a valid <code>RetrievalMethod</code>
   */
  public void setKeyInfoSubelements(Element retrievalMethodElems[]) 
  throws KeyProviderException {
    
    // A null array is rejected, while an empty one adds nothing.
    Utils.checkArgForNull(retrievalMethodElems, "retrievalMethodElems");
    
    // construct a default set of url resolver parameters in
    // order to avoid NullPointerExceptions
    if (uRIResolverParameters_ == null) setURIResolverParameters(null);
    
    // Elements are appended to any methods already held, and nothing is cleared first. If one
    // element fails, those before it stay added and the rest are not processed.
    RetrievalMethod retMeth;
    
    try {
      for (int i = 0; i < retrievalMethodElems.length; i++) {
        retMeth = new RetrievalMethod(retrievalMethodElems[i],  uRIResolverParameters_);
        retrievalMethods_.add(retMeth);
      }
    } catch (TransformInstructionException tie) {
      throw new KeyProviderException("KeyProvider.21", tie);
    }
  }

  /**
   * {@inheritDoc}
   * @exception KeyProviderException The active {@link RetrievalMethod}s cannot be used to determine a verifier key.
   */
  public Key getVerifierKey() throws KeyProviderException {
    // An empty list fails up front with KeyProvider.20. This is distinct from KeyProvider.13,
    // which is thrown below when methods exist but none yields usable X509 data.
    if (retrievalMethods_.size() == 0) 
      throw new KeyProviderException("KeyProvider.20");
    
    // sort the retrieval methods by the type they refer to
    Vector kvSet = new Vector(); // the retrievalmethods referring the (R|D)SAKeyValues and in order of appearance
    Vector x509DataSet = new Vector(); // the retrievalmethods referring the X509Datas and in order of appearance
    Vector rawX509CertSet = new Vector(); // the retrievalmethods referring the rawX509Data and in order of appearance
    
    // Each method goes into at most one bucket, keeping its order of appearance within that
    // bucket. A method whose Type is absent or not one of the four known URIs is skipped and
    // nothing is logged for it.
    for (int i = 0; i < retrievalMethods_.size(); i++) {
      RetrievalMethod retMeth = (RetrievalMethod)retrievalMethods_.get(i);
      
      if (retMeth.refersToDSAKeyValue() || retMeth.refersToRSAKeyValue()) {
        kvSet.add(retMeth);
      } else if (retMeth.refersToX509Data()) {
        x509DataSet.add(retMeth);
      } else if (retMeth.refersToRawX509Certificate()) {
        rawX509CertSet.add(retMeth);
      }
    }
            
    // 1st check for {R|D}SAKeyValues
    int i;
    // The first key value that converts is returned at once. Key values therefore always take
    // precedence over any X509 material, and later key values are never tried. A failure only logs
    // and moves on to the next one.
    for (i = 0; i < kvSet.size(); i++) {
      try {
        RetrievalMethod retMeth = (RetrievalMethod)kvSet.get(i);
        if (retMeth.refersToRSAKeyValue()) {
          return (Key)retMeth.toRSAPublicKey();
        } else {
          return retMeth.toDSAPublicKey();
        }
      } catch (RetrievalMethodException e) {
        if (IXSILInit.getPrintDebugLog()) {
          // The counter is 1-based and counts within this bucket only, so "2." means the second
          // key value method, not the second method overall.
          IXSILInit.getDebugLogPrintStream().println("Warning: Failed to process " + (i+1)+ ". (R|D)SAKeyValue RetrievalMethod hint:");
          IXSILInit.getDebugLogPrintStream().println("  " + e.getMessage());
        }
      }
    }
    
    // 2nd try for X509Datas (both provided directly by referred X509Datas
    // and raw x.509 certificates collected into a single X509Data)
    KeyProviderImplX509Data x509DataKey = new KeyProviderImplX509Data();
    // A null trust manager is not passed on.
    if (x509DataTrustManager_ != null) x509DataKey.setTrustManager(x509DataTrustManager_);
    
    // All raw certificates are pooled into this single X509Data rather than into one X509Data
    // each.
    X509Data x509CertData = new X509Data();
    
    for (i = 0; i < rawX509CertSet.size(); i++) {
      RetrievalMethod retMeth = (RetrievalMethod)rawX509CertSet.get(i);
      try {
        x509CertData.insertHintAt(retMeth.toX509Certificate(), x509CertData.getHintNumber());
      } catch (RetrievalMethodException e) {
        if (IXSILInit.getPrintDebugLog()) {
          IXSILInit.getDebugLogPrintStream().println("Warning: Failed to process " + (i+1)+ ". rawX509Certificate RetrievalMethod hint:");
          IXSILInit.getDebugLogPrintStream().println("  " + e.getMessage());
        }
      }
    }  
    // This pooled X509Data is added only when at least one certificate converted. It goes in
    // before the referenced X509Data elements, so it is always first in the list handed to
    // KeyProviderImplX509Data.
    if (x509CertData.getHintNumber() > 0) 
      x509DataKey.insertX509DataAt(x509CertData, x509DataKey.getX509DataNumber());
    
    for (i = 0; i < x509DataSet.size(); i++) {
      RetrievalMethod retMeth = (RetrievalMethod)x509DataSet.get(i);
      try {
        x509DataKey.insertX509DataAt(retMeth.toX509Data(), x509DataKey.getX509DataNumber());
      } catch (RetrievalMethodException e) {
        if (IXSILInit.getPrintDebugLog()) {
          IXSILInit.getDebugLogPrintStream().println("Warning: Failed to process " + (i+1)+ ". X509Data RetrievalMethod hint:");
          IXSILInit.getDebugLogPrintStream().println("  " + e.getMessage());
        }
      }
    }
    
    // This is also reached when every key value method failed. Their failures appear only in the
    // debug log, never in this exception.
    if (x509DataKey.getX509DataNumber() == 0) 
      throw new KeyProviderException("KeyProvider.13", new Object[] {"RetrievalMethod"});
    
    try {
      // Choosing and checking the key from the collected X509Data is delegated. Its failure is
      // rewrapped with the same code as the empty case, keeping the cause.
      return x509DataKey.getVerifierKey();
    } catch (KeyProviderException e) {
      throw new KeyProviderException("KeyProvider.13", new Object[] {"RetrievalMethod"}, e);
    }
  }

  /*** KeyProviderInterface end ***/

  /**
   * Sets the URI resolver parameters for resolving URI References in RetrievalMethods.
   * If a <code>null</code> reference is passed, a default set of URIResolverParameters
   * based on the URI <code>file:dummy</code> is created.
   * @param uRIResolverParameters the URI resolver parameters
   * @see iaik.ixsil.core.URIResolverParameters
   */
  public void setURIResolverParameters(URIResolverParameters uRIResolverParameters) {
    // null selects a default built on the URI "file:dummy". A failure to build that URI surfaces
    // as a runtime exception, not a checked one.
    if (uRIResolverParameters == null) {
      try {
        uRIResolverParameters_ = new URIResolverParameters(new URI("file:dummy"));
      } catch (URIException e) {
        throw new IXSILRuntimeException("IXSILRuntime.01", e);
      }
    } else {
      uRIResolverParameters_ = uRIResolverParameters;
    }
  }

  /**
   * Sets the trust manager to be used for verifying <code>X509Data</code> elements.
   * @param trustManager the trust manager to be used for verifying <code>X509Data</code> elements.
   * If null, no trust manager is passed on.
   * @see KeyProviderImplX509Data#setTrustManager(X509TrustManagerInterface)
   */
  public void setTrustManager(X509TrustManagerInterface trustManager) {
    x509DataTrustManager_ = trustManager;
  }
}
