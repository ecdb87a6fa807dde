package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default <b>XML-Signature</b> key manager. This class provides
 * a default implementation for the interfaces {@link VerifierKeyManager}
 * and {@link SignerKeyManager}. It uses different {@link KeyProviderInterface}
 * implementations such as {@link KeyProviderImplKeyValue}
 * to convert XML-(KeyInfo)structures to Java keys or vice versa.
 * <p>
 * <b>Important:</b> In order to be able to process common XML-Signature 
 * structures it may be necessary to extend this <code>KeyManager</code>
 * implementation with additional {@link KeyProviderInterface} implementations
 * (see {@link #addKeyProvider(KeyProviderInterface)}).<br>
 * These additionally required <code>KeyProvider</code>s may either be 
 * default IXSIL implementations or customized key provider implementations.
 */
public class KeyManagerImpl implements VerifierKeyManager, SignerKeyManager {

  /**
   * The id of the XML-Signature KeyInfo structure processed
   * by this KeyManager instance (see {@link #getId()}, 
   * {@link #setKeyInfo(Element)}).
   */
  protected String id_;
  
  /**
   * List of available key providers (see {@link KeyProviderInterface}).
   */
  protected Vector keyProviders_ = new Vector();
  
  /**
   * The input XML-Signature DOM-document in which the KeyInfo 
   * structure must be placed (see {@link #getKeyInfo()}). This
   * value must be provided as argument to the constructor 
   * ({@link #KeyManagerImpl(Document)})
   */
  protected Document signatureDOMDoc_;
  
  /**
   * The <code>XMLSignatureInput</code> related
   * <code>URIResolverParameters</code> (see {@link URIResolverParameters}).
   */
  protected URIResolverParameters uRIResolverParameters_;
  
  /**
   * The <code>KeyProvider</code> which was able to succesfully provide 
   * a key.
   */
  protected KeyProviderInterface keyProvider_; 

  /**
   * Creates a new <code>KeyManagerImpl</code> instance.
   * This constructor may be used if this <code>KeyManager</code>
   * instance must provide a verification key only (see {@link #getVerifierKey()}. It
   * will <b>not</b> be possible to use this <code>KeyManager</code>
   * instance for generating signature KeyInfo structures 
   * (see {@link #getKeyInfo()}).
   */
  public KeyManagerImpl() {
    
  }
    
  /**
   * Creates a new <code>KeyManagerImpl</code> instance. In addition
   * to verification keys (see {@link #getVerifierKey()}}) this
   * <code>KeyManager</code> instance can also be used for 
   * generating new KeyInfo structures (see {@link #getKeyInfo()}).
   * 
   * @param signatureDOMDoc The DOM document in which new KeyInfo structures 
   * (of outgoing signatures) must be created (see {@link #getKeyInfo()}).
   * 
   * @exception IllegalArgumentException If the <code>signatureDOMDoc</code>
   * argument is <code>null</code>.
   */
  public KeyManagerImpl(Document signatureDOMDoc){
    // Delegates to the no-argument constructor first, so the provider list is already initialised
    // before the document is checked and stored.
    this();
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;    
  }

  /**
   * Sets the identifier which will be contained in newly 
   * generated KeyInfo XML-Signature structures (see 
   * {@link #getKeyInfo()}).
   * 
   * @param id The identifier which will be contained in newly 
   * generated XML-Signature KeyInfo structures.
   * If the id is <code>null</code> no identifier will be 
   * contained in newly generated KeyInfo structures.
   */
  public void setId(String id){
    id_ = id;
  }

  
  /**
   * {@inheritDoc}
   */
  public String getId(){
    return id_;
  }

  
  /**
   * {@inheritDoc}
   */
  public Key getVerifierKey() throws KeyManagerException 
  {
    KeyProviderInterface kpi;
    Key vkey;
    int activeProvider;
    
    // With no providers there is nothing to try, so this fails with a distinct message instead of
    // the "no provider succeeded" one below.
    if(keyProviders_.size() == 0){
      throw new KeyManagerException("KeyManager.03");
    }
    
    // the first provider that does not fail supplies the key
    for(activeProvider = 0; activeProvider < keyProviders_.size(); activeProvider++){
      try{
        kpi = (KeyProviderInterface) keyProviders_.get(activeProvider);
        vkey = kpi.getVerifierKey();
        // Recorded only on success, so getKeyProvider returns the provider that supplied the last
        // key handed out, or null if none ever did.
        keyProvider_ = kpi;
        return vkey;
      }catch(Exception ex){
        if(IXSILInit.getPrintDebugLog()){
          ex.printStackTrace();
        }
      }
    }
    
    // Reached only when every provider threw. The individual causes are printed only when debug
    // logging is on, and are not chained here.
    throw new KeyManagerException("KeyManager.04");
  }
  

  /**
   * {@inheritDoc}
   */
  public Element getKeyInfo() 
    throws KeyManagerException 
  {
    Element keyInfo, keyInfoSub[];
    KeyProviderInterface kpi;
    int i=0;
    
    // signatureDOMDoc_ is null when the no-argument constructor was used, so this method then
    // fails with a NullPointerException rather than a KeyManagerException.
    try{
    
      keyInfo = signatureDOMDoc_.createElementNS(
                  "http://www.w3.org/2000/09/xmldsig#",
                  IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
                  "KeyInfo");
      
                  
      if(id_ != null){
        keyInfo.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                    "Id",
                    id_);
      }
    
      // i is declared outside the try so the catch can report which provider failed; it is
      // reported 1-based, so a failure in the first provider gives 1.
      for(; i < keyProviders_.size(); i++){
        kpi = (KeyProviderInterface) keyProviders_.get(i);
        keyInfoSub = kpi.getKeyInfoSubelements();
        
        for(int j = 0; j < keyInfoSub.length; j++){
          keyInfo.appendChild(keyInfoSub[j]);
        }
      }
      
      // An empty KeyInfo is not returned. With no providers, or only providers that yield no
      // subelements, the result is null and the caller must handle it.
      return keyInfo.getChildNodes().getLength() == 0 ? null : keyInfo;
      
    }catch(KeyProviderException e){
      Object[] params = {new Integer(i + 1)};
      throw new KeyManagerException("KeyManager.05",
                params,
                e);
    }
  }


  /** 
   * {@inheritDoc}
   */  
  public void setKeyInfo(Element keyInfo) 
    throws KeyManagerException
  { 
    Element subElem;
    KeyProviderInterface kproviderImpl;
    String subElemName;
    String namespace, localname;
    String kproviderImplClassname;
    int subelemCount;
    
    
    try{
      // getAttributeNS returns an empty string when the attribute is absent, so the empty string
      // is mapped to null to match the getId contract.
      id_ = keyInfo.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                   "Id");
      if("".equals(id_)){
        id_ = null;
      }
      
      // Subelement names are read from properties numbered 01, 02, ... and the scan stops at the
      // first missing number, so a gap in the numbering hides every later entry.
      for(subelemCount = 1, subElemName = getSubelementName(subelemCount);
          subElemName != null; subelemCount++, subElemName = getSubelementName(subelemCount)){
        
        namespace = subElemName.substring(0, subElemName.lastIndexOf(':'));
        // Names have the form namespace:localname, split at the last colon because the namespace
        // URI itself contains colons. A name with no colon makes substring throw, and the catch
        // below reports it as KeyManager.02.
        localname = subElemName.substring(subElemName.lastIndexOf(':') + 1);

        subElem = DOMUtils.getChildElementByTagNameNS(keyInfo, 
                                                      namespace, 
                                                      localname, 
                                                      1);
        
        if(subElem != null){
          
          kproviderImplClassname = IXSILInit.getKeyManagerProperty(subElemName);

          // A subelement that is present but has no provider class configured is a hard failure,
          // not a silent skip.
          if(kproviderImplClassname == null){
            Object[] params = {subElemName};
            throw new KeyManagerException("KeyManager.01",
                                          params);
          }
            
          Vector sameNameElems = new Vector();          
            
          // Occurrence index 1 was already found above, so the search resumes at 2 and collects
          // every same-named child, in document order, for one provider.
          int counter = 2;
          do{
            sameNameElems.add(subElem);
            subElem = DOMUtils.getChildElementByTagNameNS(keyInfo,
                                                          namespace,
                                                          localname,
                                                          counter);
            counter++;
          }while(subElem != null);
          
          
          // Provider classes are loaded by name and need a public no-argument constructor. A new
          // provider is created for each configured subelement found, and providers are appended,
          // so calling setKeyInfo twice accumulates providers.
          kproviderImpl = (KeyProviderInterface) Class.forName(kproviderImplClassname).
                            newInstance();
          // Parameters are passed before the subelements, since a provider may dereference URIs
          // while interpreting them. The value is null unless setURIResolverParameters was called.
          kproviderImpl.setURIResolverParameters(uRIResolverParameters_);
          Element subElemArr[] = new Element[sameNameElems.size()];
          for(int i=0;i<sameNameElems.size();i++){
            subElemArr[i] = (Element) sameNameElems.get(i);
          }
          kproviderImpl.setKeyInfoSubelements(subElemArr);
          keyProviders_.add(kproviderImpl);
        }
      }
      
    }catch(Exception ex){
      // KeyManagerExceptions raised above pass through unchanged; every other failure, including
      // class loading and provider errors, is wrapped as KeyManager.02.
      if(ex instanceof KeyManagerException){
        throw (KeyManagerException) ex;
      }
      throw new KeyManagerException("KeyManager.02",
                                     ex);
    }
  }
  
  
  /**
   * Adds a key provider to the list of key providers used by
   * this key manager.
   * 
   * @param keyProvider The key provider to be added.
   * 
   * @exception IllegalArgumentException If the argument is <code>null</code>.
   */
  public void addKeyProvider(KeyProviderInterface keyProvider)
  {
    Utils.checkArgForNull(keyProvider, "keyProvider");
    this.keyProviders_.add(keyProvider);
  }

  
  /**
   * Removes a key provider from the list of key providers used by
   * this key manager.
   * 
   * @param keyProvider The key provider to be removed.
   * 
   * @exception IllegalArgumentException If the argument is <code>null</code>.
   */
  public void removeKeyProvider(KeyProviderInterface keyProvider){
    Utils.checkArgForNull(keyProvider, "keyProvider");
    this.keyProviders_.remove(keyProvider);
  }


  /**
   * {@inheritDoc}
   */
  public KeyProviderInterface[] getKeyProviders(){
    // An empty list yields null rather than an empty array, as the SignerKeyManager contract
    // states.
    if(keyProviders_.size() == 0){
      return null;
    }
    KeyProviderInterface[] ret = new KeyProviderInterface[keyProviders_.size()];
    for(int i=0;i<keyProviders_.size();i++){
      ret[i] = (KeyProviderInterface) keyProviders_.get(i);
    }
    return ret;
  }

  
  /**
   * {@inheritDoc}
   */
  public void setURIResolverParameters(URIResolverParameters parameters){
    if(parameters == null){
      try{
        // A null argument is replaced by default parameters built on a fixed placeholder URI, so
        // providers never receive null from this method. Providers set up before any call to this
        // method still get null.
        uRIResolverParameters_ = new URIResolverParameters(new URI("file:dummy")); 
      }catch(URIException urie){
        throw new IXSILRuntimeException("IXSILRuntime.01",
                                         urie);
      }
    }else{
      uRIResolverParameters_ = parameters;
    }
  }


  /**
   * {@inheritDoc}
   */
  public KeyProviderInterface getKeyProvider(){
    return keyProvider_;
  }

  
  /**
   * Retrieves the name of the <code>n</code>th subelement of
   * the XML-Signature KeyInfo structure for which a key provider 
   * should be instantiated.
   * 
   * @param n The <code>n</code>th
   * 
   * @return The name of the <code>n</code>th subelement of
   * the XML-Signature KeyInfo structure for which a key provider
   * should be instantiated.
   */
  protected String getSubelementName(int n) throws InitException {
    // The number is zero-padded to two digits, so n = 3 looks up "Subelement.03". From 100 on,
    // three digits are produced.
    NumberFormat format = new DecimalFormat("00");
    return IXSILInit.getKeyManagerProperty("Subelement." + format.format(n));
  }  
  
}
