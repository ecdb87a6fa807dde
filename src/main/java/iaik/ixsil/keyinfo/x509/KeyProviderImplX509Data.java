package iaik.ixsil.keyinfo.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class is a basic implementation of a KeyProvider working on X.509Data-elements in KeyInfo. 
 * It contains functionality for accessing X.509Data which is, in its simplest form, a sequence of CRLs and certificates.
 * This is a container class and the X509TrustManagerInterface is an abstraction of the verifying component. 
 * It is recommended that the TrustManager accesses the (TrustStore) with certificates and CRLs previously provided by the
 * KeyProvider. 
 */

public class KeyProviderImplX509Data implements KeyProviderInterface {

    
    /**
     * JCA certificate type name passed to CertificateFactory.getInstance for both certificates and
     * CRLs.
     */
    protected static final String JCA_CERTTYPE_X509_ = "X.509";

    
    /**
     * Holds one X509Data per X509Data element, in document order; getVerifierKey scans them in
     * this order.
     */
    protected Vector x509Data_;

	/**
	 * Stays null when the no-argument constructor is used; getKeyInfoSubelements then throws
	 * KeyProvider.12.
	 */
	protected Document signatureDOMDoc_;

	/**
	 * May stay null; getVerifierKey then creates the configured default before first use.
	 */
	protected X509TrustManagerInterface trustManager_;


    /**
     * Public constructor.
     */
    public KeyProviderImplX509Data() {
        
        x509Data_ = new Vector();
    }
    
    
    /**
     * Constructs a KeyProviderImpl specifying the Document containing the Signature this provider is validating/signing.  
     * @param signatureDOMDoc
     */
    public KeyProviderImplX509Data(Document signatureDOMDoc) {
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        
        x509Data_ = new Vector();

        this.signatureDOMDoc_ = signatureDOMDoc;
    }


	/**
	 * Sets the trust manager component. 
	 */
	public void setTrustManager(X509TrustManagerInterface trustManager)  {
		Utils.checkArgForNull(trustManager, "trustManager");
		
		this.trustManager_ = trustManager;
	}

	
    /**
     * Sets the parameters according to given data.
     * @throws KeyProviderException if anything fails in parsing CRL/certificates etc.. 
     */
    public void setKeyInfoSubelements(Element[] x509DataElements) 
        throws KeyProviderException {

		    // Each element becomes one X509Data appended after any already held, so repeated calls
		    // accumulate rather than replace.
		    Utils.checkArgForNull(x509DataElements, "x509DataElements");

			for (int i = 0; i < x509DataElements.length; i++) {
		
		        NodeList children = x509DataElements[i].getChildNodes();

		        //first node must be an elem
		        int curChildIdx;
		        // Skips leading whitespace text and comment nodes; an X509Data with no element
		        // child at all is rejected with KeyProvider.22.
		        for (curChildIdx = 0; children.item(curChildIdx) != null &&
		        	children.item(curChildIdx).getNodeType() != Node.ELEMENT_NODE; curChildIdx++) {}
		        if (children.item(curChildIdx) == null) {
		        	throw new KeyProviderException("KeyProvider.22");
		        }

		        Element curHintElem = (Element)children.item(curChildIdx);

		        X509Data newX509Data = new X509Data();

		        for(int curHintCardinal = 0;;) {
		        	//X509CRL, X509Certificate, X509IssuerSerial, X509SKI or X509SubjectName
		        	
                    boolean isX509CRL = DOMUtils.checkExpandedElementName(curHintElem, "http://www.w3.org/2000/09/xmldsig#", "X509CRL");
                    boolean isX509Cert = DOMUtils.checkExpandedElementName(curHintElem, "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
                    boolean isX509IASN = DOMUtils.checkExpandedElementName(curHintElem, "http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");
					boolean isX509SKI = DOMUtils.checkExpandedElementName(curHintElem, "http://www.w3.org/2000/09/xmldsig#", "X509SKI");
                    boolean isX509SDN = DOMUtils.checkExpandedElementName(curHintElem, "http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");
		        
					if (isX509CRL) {
						newX509Data.insertHintAt(this.parseX509CRL(curHintElem), curHintCardinal);
					}
					else
					    if (isX509Cert) {
									    
						    newX509Data.insertHintAt(this.parseX509Certificate(curHintElem), curHintCardinal);
					    }
					    else 
					        if (isX509IASN) {
							    newX509Data.insertHintAt(this.parseX509IssuerSerial(curHintElem), curHintCardinal);
						    }
						    else 
								if (isX509SKI) {
									
									newX509Data.insertHintAt(this.parseX509SKI(curHintElem), curHintCardinal);
								}
								else
									if (isX509SDN) {
									
										newX509Data.insertHintAt(this.parseX509SubjectName(curHintElem), curHintCardinal);
									}
					
					// step forward in the keyinfo subelements until we encounter an elem node
					boolean foundNewHintElem = false;
					// curChildIdx is incremented before it is read, so stopping at getLength()-1
					// keeps the highest index read at getLength()-1.
					for (int s = curChildIdx; s < children.getLength()-1 ; s++) {
						++curChildIdx;
						
						if (children.item(curChildIdx).getNodeType() == Node.ELEMENT_NODE) {
							foundNewHintElem = true;
							curHintElem = (Element)children.item(curChildIdx);
							break;
						}
					}
					
					// The hint position advances once per element visited.
					++curHintCardinal;
					if (!foundNewHintElem) {
						break;
					}                   
                }
		        
		        // Added even when no hint was recognised, so an entry can hold zero hints.
		        x509Data_.add(newX509Data);
			}
    }
    
    

    /**
     *  Gets current X.509Data.
     */
    public Element[] getKeyInfoSubelements() 
        throws KeyProviderException {
    	
    	// Elements can only be created by the owning Document passed to the second constructor.
    	if (signatureDOMDoc_ == null) {
    		throw new KeyProviderException("KeyProvider.12");
    	}
    	
        //check for nothing
        if (x509Data_.size() == 0) {
            return new Element[0];
        }
         
        //check for at least one x509Data
        Element[] elems = new Element[x509Data_.size()];
        for (int i = 0; i < x509Data_.size(); i++) {
	        Element elem = signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                                 IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509Data");

			//now fill in hints
			X509Data x509Data = (X509Data)(x509Data_.elementAt(i));
			
			// Hints are written in their stored order, so a parsed X509Data is emitted in its
			// original order.
			for (int j = 0; j < x509Data.getHintNumber(); ++j) {
			
				Object curCertHint = x509Data.getHintAt(j);
				
				Element certDOMElem = null;
				if (curCertHint instanceof X509CRL) {
				
					certDOMElem = this.createX509CRLDOMElem((X509CRL)curCertHint);
				}
				else 
        		    if (curCertHint instanceof X509Certificate) {
				
						certDOMElem = this.createX509CertificateDOMElem((X509Certificate)curCertHint);
					}
					else 
        		        if (curCertHint instanceof X509SKI) {
				
							certDOMElem = this.createX509SKIDOMElem((X509SKI)curCertHint);
						}
                		    else 
        		                if (curCertHint instanceof X509IssuerSerial) {
				
    								certDOMElem = this.createX509IssuerSerialDOMElem((X509IssuerSerial)curCertHint);
    						    }
        					    else 
        			                if (curCertHint instanceof X509SubjectName) {
				
    									certDOMElem = this.createX509SubjectNameDOMElem((X509SubjectName)curCertHint);
    								}
        							else {
				                         // Only the five hint types insertHintAt accepts can reach
				                         // this branch.
				                         throw new IXSILRuntimeException("IXSILRuntime.01");
        		    				}
				
				elem.appendChild(certDOMElem);
        	}
			        
            elems[i] = elem;
        }
 
        return elems;
        
    }

    
    /**
     * The verifier key is the public key of the first end-entity certificate that is trusted by the trust manager.
     * Certificates contained directly in the X509Data are tried first, then those looked up via the other hints.
     */
    public Key getVerifierKey() 
        throws KeyProviderException {
    	
    	//check whether we have a trustmanager set
    	if (trustManager_ == null) {
    		// The configured class needs a public no-argument constructor; the created instance is
    		// kept for later calls.
    		try {
    			trustManager_ = (X509TrustManagerInterface)Class.forName(IXSILInit.getKeyManagerProperty("KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass")).newInstance();
    		}
    		catch (Exception e) {
    			throw new KeyProviderException("KeyProvider.05", e);
    		}
    	}

		//sort certificates, SKIs, IAS etc...
    	Vector certHints = new Vector();
    	Vector crlHints = new Vector();
    	Vector otherHints = new Vector();
    	// Certificates from every X509Data are pooled, since one X509Data may carry the signer and
    	// another its issuing CAs.
    	for (int i = 0; i < x509Data_.size(); i++) {

    		//all certificates are collected, since they may be subordinate CAs
    		//or possible trust anchors as well as the signer's certificate
    		X509Data data = (X509Data)x509Data_.get(i);
    		for (int j = 0; j < data.getHintNumber(); ++j) {
    			Object curHint = data.getHintAt(j);
    			if (curHint instanceof X509CRL) {
    				crlHints.add(curHint);
    			}
    			else if (curHint instanceof X509Certificate) {
    				certHints.add(curHint);
	            }
	            else {
    				otherHints.add(curHint);
    			}
    		}
    	}
    	
    	
    	try {
    		//process collected certs and their issuers
    		X509Certificate[] certs = new X509Certificate[certHints.size()];
    		for (int k = 0; k < certs.length; ++k) {
    			certs[k] = (X509Certificate)certHints.get(k);
    		}
    		// Certificates and CRLs are handed over before any isTrusted call so the trust manager
    		// can use them for path building and revocation.
    		trustManager_.putCertificates(certs);
    		
    		//process CRLs
    		Enumeration e = crlHints.elements();
    		while (e.hasMoreElements()) {
    			trustManager_.putCRL((X509CRL)e.nextElement());
				System.err.println("Added CRL");
    		}
    		
    		//running through certificates
    		for (int j = 0; j < certs.length; j++) {
	    		// The whole pool is passed so that a certificate which verifiably signed another
	    		// pooled certificate is treated as a CA. The first trusted end-entity certificate
	    		// in document order wins.
	    		if (isEndEntityCertificate(certs[j], certs)) {
                	if (trustManager_.isTrusted(certs[j])) {
					    return certs[j].getPublicKey();
                	}
                }
	    	}
    		
    		//running through other found hints
    		for (int j = 0; j < otherHints.size(); j++) {
	    		Object curHint = otherHints.get(j);
	    		if (curHint instanceof X509SKI) {
	    			//get certificate with the given SKI
	    			X509Certificate cert = trustManager_.getCertificate(((X509SKI)curHint).getSKIValue());
	    			// Certificates looked up by hint are checked without siblings, so only their
	    			// own extensions decide.
	    			if (cert != null && isEndEntityCertificate(cert, null) && trustManager_.isTrusted(cert)) {
	    				//we are fine
	    				return cert.getPublicKey();
	    			}
	    		}
	            else
	                if (curHint instanceof X509IssuerSerial) {
	                
	                	//get certificate with the given issuer and serial
	    				X509Certificate cert = trustManager_.getCertificate(((X509IssuerSerial)curHint).getIssuerName(), ((X509IssuerSerial)curHint).getSerialNumber());
	    				if (cert != null && isEndEntityCertificate(cert, null) && trustManager_.isTrusted(cert)) {
	    					
	    					//we are fine
	    					return cert.getPublicKey();
	    				}
	                }
    	            else
    	                if (curHint instanceof X509SubjectName) {
	                
	                		//get the single certificate with the given subject name
	    					X509Certificate[] subjectCerts = trustManager_.getCertificates(((X509SubjectName)curHint).getSubjectName());
	    					// A subject name matching zero or several certificates is ambiguous
	    					// and the hint is skipped.
	    					if (subjectCerts != null && subjectCerts.length == 1) {
	    						if (isEndEntityCertificate(subjectCerts[0], null) && trustManager_.isTrusted(subjectCerts[0])) {
	    						
	    							//we are fine
	    							return subjectCerts[0].getPublicKey();
	    						}
	    					}
    	                }
	    	}
		}
    	catch (Exception e) {
    		// Any lookup or trust failure ends the search instead of moving to the next hint.
    		throw new KeyProviderException("KeyProvider.15", e);
    	}
    	
    	//no trusted end-entity certificate was found
    	throw new KeyProviderException("KeyProvider.13", new Object[] {"X509Data"});
    }

    
    /**
     * Insert X509Data into current list at given position.
     * @throws KeyProviderException if the x509Data does not contain any hint data.
     */
    public X509Data insertX509DataAt(X509Data x509Data, int position) 
        throws KeyProviderException {

		    Utils.checkArgForNull(x509Data, "data");
		    
		    // position == size appends; an out-of-range position returns null rather than
		    // throwing.
		    if (position < 0 || position > x509Data_.size()) {
		        
		        return null;
		    }
		    
		    // An X509Data without hints would serialize as an empty X509Data element.
		    if (x509Data.getHintNumber() == 0) {
				throw new KeyProviderException("KeyProvider.14");
		    }

		    x509Data_.insertElementAt(x509Data, position);
		    
		    return x509Data;
            
    }
                                            
    /**
     * Gets info at given position.
     */
    public X509Data getX509DataAt(int position) {
        
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= x509Data_.size()) {
            
            return null;
        }
        
        return (X509Data)x509Data_.elementAt(position);
    }
                                            
                                            
    /**
     * Removes X509Data at position.
     * @return the X509Data which is removed if the position is valid; else, null is returned. 
     */
    public X509Data removeX509DataAt(int position) {
        
        if (position < 0 || position >= x509Data_.size()) {
            
            return null;
        }
        
        X509Data removed = (X509Data)x509Data_.elementAt(position);
        x509Data_.removeElementAt(position);
    
        return removed;
    }


    /**
     * Gets number of x509Data in the KeyProvider instance.
     */ 
    public int getX509DataNumber() {

        return x509Data_.size();                                        
    }

                                            
    /**
     * Sets URIresolver parameters. Not used.
     */
    public void setURIResolverParameters(URIResolverParameters parameters) {
    }
                                            
    
    ////////////////////// PARSER METHODS ///////////////////////////
    
    
    /**
     * Parses a CRL packed in base64.
     * INPUT: CRL base64-encoded
     * OUPUT: the parsed CRL
     */
    protected X509CRL parseX509CRL(Element crlElem) 
        throws KeyProviderException {  
        
        try {             
            
            // Only the first child is read: a non-Text first child or content split over several
            // text nodes fails and is reported as KeyProvider.06.
            byte[] data64 = (((Text)crlElem.getFirstChild()).getNodeValue()).getBytes();
            byte[] data_bytes = Utils.base64Decode(data64);
            
            CertificateFactory certificateFactory = CertificateFactory.getInstance(JCA_CERTTYPE_X509_);
            
            return (X509CRL)certificateFactory.generateCRL(new ByteArrayInputStream(data_bytes));
        }
        catch (Exception e) {
            
            throw new KeyProviderException("KeyProvider.06", e);
        }
    }
    

    /**
     * Parses the given raw data into a X509Certificate.
     * INPUT: certificate base64-encoded
     * OUPUT: the parsed certificate
     */
    protected X509Certificate parseX509Certificate(Element certElem) 
        throws KeyProviderException {  
        
        try {             
            
            // Same first-child rule as for CRLs; failures are reported as KeyProvider.07.
            byte[] data64 = (((Text)certElem.getFirstChild()).getNodeValue()).getBytes();
            byte[] data_bytes = Utils.base64Decode(data64);
            
            CertificateFactory certificateFactory = CertificateFactory.getInstance(JCA_CERTTYPE_X509_);
            
            return (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(data_bytes));
        }
        catch (Exception e) {
            
            throw new KeyProviderException("KeyProvider.07", e);
		}
    }
    
    /**
     * Parses an X509IssuerSerial element (issuer DN in XML-DSIG syntax and serial number).
     */    
    protected X509IssuerSerial parseX509IssuerSerial(Element issuerSerialElem) 
        throws KeyProviderException {  

		Node issuerNameElem = null;
		Node serialNumber = null;
		
        try {            
                 
            issuerNameElem = DOMUtils.getChildElementByTagNameNS(issuerSerialElem, 
                                "http://www.w3.org/2000/09/xmldsig#", "X509IssuerName", 1);
        
            serialNumber = DOMUtils.getChildElementByTagNameNS(issuerSerialElem,
                                     "http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber", 1);
                                     
			Text nameText = (Text)issuerNameElem.getFirstChild();
			Text serialText = (Text)serialNumber.getFirstChild();
			BigInteger sn;

			try {
				// Decimal only and not trimmed, so surrounding whitespace makes this fail with
				// KeyProvider.11.
				sn = new BigInteger(serialText.getNodeValue());
			}
			catch (Exception e) {
				throw new KeyProviderException("KeyProvider.11", new Object[] {"BigInteger", "X509SerialNumber"});
			}
			
            try {
				// The name is trimmed before DN parsing, unlike the serial number.
				String name = nameText.getNodeValue().trim();
				return new X509IssuerSerial(name, sn);
            }
            catch (Exception e) {
				throw new KeyProviderException("KeyProvider.11", new Object[] {"X509 name", "X509IssuerName"});
            }
        }
        catch (Exception e) {
            
            // Passes the specific KeyProvider.11 and KeyProvider.17 errors through unchanged;
            // anything else, such as a missing child element, becomes KeyProvider.08.
            if (e instanceof KeyProviderException) {
                
                throw (KeyProviderException)e;
                
            }
            else {
                
                throw new KeyProviderException("KeyProvider.08", e);
            }
        }
    }
    
    
    /**
     * Parses the Subject key identifier.
     * INPUT: SKI value base64-encoded
     * OUPUT: object containing SKI
     */
    protected X509SKI parseX509SKI(Element skiElem) 
        throws KeyProviderException {  
        
        try {
        
            byte[] ski64 = (((Text)skiElem.getFirstChild()).getNodeValue()).getBytes();
            byte[] ski_bytes = Utils.base64Decode(ski64);
            
			return new X509SKI(ski_bytes);
        }
        catch (Exception e) {
            
            throw new KeyProviderException("KeyProvider.09", e);
		}
    }
    

    /**
     * Parses an X509SubjectName element (subject DN in XML-DSIG syntax).
     */    
    protected X509SubjectName parseX509SubjectName(Element subjectNameElem) 
        throws KeyProviderException {  

        try {            
                 
            try {
				// Trimmed like the issuer name; a missing child or DN parse error is reported as
				// KeyProvider.11.
				String name = subjectNameElem.getFirstChild().getNodeValue().trim();
				return new X509SubjectName(name);
            }
            catch (Exception e) {
				throw new KeyProviderException("KeyProvider.11", new Object[] {"X509 name", "X509SubjectName"}, e);
            }
        }
        catch (Exception e) {
            
            // Keeps the KeyProvider.11 error from the inner block instead of re-wrapping it as
            // KeyProvider.10.
            if (e instanceof KeyProviderException) {
                
                throw (KeyProviderException)e;
                
            }
            else {
                
                throw new KeyProviderException("KeyProvider.10", e);
            }
        }
    }


	
	/**
	 * Creates a X509CRL DOM element representing cert.
	 * @return the DOM elem of an X509CRL representing the given cert.
	 */
	protected Element createX509CRLDOMElem(X509CRL crl) {
		
			Element crlElem = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509CRL");
			
			try {
			    String encodedRevList = new String(Utils.base64Encode(crl.getEncoded()));
				crlElem.appendChild(this.signatureDOMDoc_.createTextNode(encodedRevList));
			}
			catch (Exception e) {
				throw new IXSILRuntimeException("IXSILRuntime.01", e);
			}
            
            return crlElem;
	}


	
	/**
	 * Creates a X509Data DOM element representing cert.
	 * @return the DOM elem of an X509Certificate representing the given cert.
	 */
	protected Element createX509CertificateDOMElem(X509Certificate cert) {
		
			Element certElem = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509Certificate");
			
			try {
			    String encodedCrt = new String(Utils.base64Encode(cert.getEncoded()));
				certElem.appendChild(this.signatureDOMDoc_.createTextNode(encodedCrt));
			}
			catch (Exception e) {
				throw new IXSILRuntimeException("IXSILRuntime.01", e);
			}
            
            return certElem;
	}

    
	/**
	 * Creates a X509Data DOM element representing cert.
	 * @return the DOM elem of an X509SKI representing the given cert.
	 */
	protected Element createX509SKIDOMElem(X509SKI ski) {
		
			Element certElem = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SKI");
			
			try {
				certElem.appendChild(this.signatureDOMDoc_.createTextNode(new String(Utils.base64Encode(ski.getSKIValue()))));
			}
			catch (Exception e) {
				throw new IXSILRuntimeException("IXSILRuntime.01", e);
			}
            
            return certElem;
	}


	/**
	 * Creates a X509Data DOM element representing cert.
	 * @return the DOM elem of an X509IssuerSerial representing the given cert.
	 */
	protected Element createX509IssuerSerialDOMElem(X509IssuerSerial iasn) {
		
			Element certElem = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509IssuerSerial");
			
			//issuer name
			Element node = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509IssuerName");
			// X509IssuerName must come before X509SerialNumber, matching the order the schema
			// requires.
			certElem.appendChild(node);
			node.appendChild(this.signatureDOMDoc_.createTextNode(iasn.getIssuerNameString()));

			
			//serial number
			node = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SerialNumber");
			certElem.appendChild(node);
			// Written in decimal, the form parseX509IssuerSerial reads back.
			node.appendChild(this.signatureDOMDoc_.createTextNode(iasn.getSerialNumber().toString()));
            
            return certElem;
	}


	
	/**
	 * Creates a X509Data DOM element representing cert.
	 * @return the DOM elem of an X509SubjectName representing the given cert.
	 */
	protected Element createX509SubjectNameDOMElem(X509SubjectName subjectName) {
		
			Element certElem = this.signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "X509SubjectName");
			
			certElem.appendChild(this.signatureDOMDoc_.createTextNode(subjectName.getSubjectNameString()));
            
            return certElem;
	}


	/**
	 * Decides whether cert is an end-entity (non-CA) certificate. A present basicConstraints
	 * extension decides alone; otherwise keyCertSign in keyUsage, then the sibling signature
	 * check, can mark it as a CA. With certsToVerify null only the extensions count.
	 */
	public boolean isEndEntityCertificate(X509Certificate cert, X509Certificate[] certsToVerify) 
		throws KeyProviderException {
			
			try {

				//basic constraints extension (2.5.29.19) is present
				byte[] bcEncoded = cert.getExtensionValue("2.5.29.19");
				if (bcEncoded != null) {
				
					// getExtensionValue returns the extension value wrapped in an OCTET STRING, so
					// a second decode of its contents is needed to reach the SEQUENCE.
					ASN1Object o = DerCoder.decode(bcEncoded);
					SEQUENCE basicConstraints = null;
					if (o instanceof SEQUENCE) {
					
						basicConstraints = (SEQUENCE)o;
					}
					else {
					
						basicConstraints = (SEQUENCE)DerCoder.decode((byte[])o.getValue());
					}
					
					//SEQ(0)
					if (basicConstraints.countComponents() == 0) {
					
						// An empty SEQUENCE means cA has its default false, so the certificate is
						// an end entity.
						return true;
					}
						
					//CA(1)
					//to handle erroneous stuff like CA AS STRING behind CA BOOLEAN
					ASN1Object firstComp = basicConstraints.getComponentAt(0);
					if (firstComp.getAsnType().equals(ASN.BIT_STRING)) {
					
						return true;
					}
					else {
					
						// cA TRUE means CA, so the result is its negation.
						return !((Boolean)((BOOLEAN)firstComp).getValue()).booleanValue();
					}
				}
	
				
				//check for the field KeyUsage (2.5.29.15)
				byte[] kuEncoded = cert.getExtensionValue("2.5.29.15");
				if (kuEncoded != null) {
				
					ASN1Object o = DerCoder.decode(kuEncoded);
					BIT_STRING keyUsage = null;
					if (o instanceof BIT_STRING) {
					
						keyUsage = (BIT_STRING)o;
					}
					else {
					
						// Same OCTET STRING unwrapping as for basicConstraints.
						keyUsage = (BIT_STRING)DerCoder.decode((byte[])o.getValue());
					}
					
					//get binary String
					String keyUsageBits = keyUsage.getBinaryString();
					
					//6th bit says something about keyCertSign
					if (keyUsageBits.length() >= 6 && keyUsageBits.charAt(5) == '1') {
						
						// Index 5 is keyCertSign in the KeyUsage bit order; e.g. bits "000001"
						// make the certificate a CA.
						return false;	 
					}
				}
				
				//check sibling certificates for issuer signing
				if (certsToVerify != null) {
					
					for (int count = 0; count < certsToVerify.length; ++count) {
						
						// When getVerifierKey passes the whole pool, cert is also compared with
						// itself, so a self-signed certificate verifies here and is treated as a
						// CA.
						if (cert.getSubjectDN().equals(certsToVerify[count].getIssuerDN())) {
						
							try {
								// Only SignatureException means "not the issuer"; other verify
								// failures reach the outer catch as KeyProvider.19.
								certsToVerify[count].verify(cert.getPublicKey());
								
								//if everything works, it must be a CA cert
								return false;
							}
							catch (SignatureException se) {
								
								//not the issuer of this certificate
							}
						}
					}
				}

			 	//finally
			    return true;
			}
			catch(Exception e) {
				throw new KeyProviderException("KeyProvider.19", e);
			}
	}
    
}
