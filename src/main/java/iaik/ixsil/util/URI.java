package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;

/**
 * This is an implementation of URI according to RFC2396.
 * An URI can consist of a scheme, a authority, a path, a query and a reference
 * part. In accordance to RFC2396 a path starting with '/' is considered to be
 * a absolute path, whereas a path not starting with '/' is considered to be a
 * relative path. Characters not allowed in a component are replaced by their
 * escaped hexadecimal values.
 * Moreover a URI without scheme is considered to be a relative URI whereas an URI
 * with scheme is a absolute URI.
 */
public class URI
{
	/** Contains all unreserved characters. */
	protected static final String UNRESERVED_ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + // alphabet
	                                            "1234567890" + // digits
	                                            "-_.!~*'()"; // other unreserved chars
	/** Contains all reserved characters. */
	protected static final String RESERVED_ = ";" + // semicolon
	                                          "/" +  // slash
	                                          "?" + // question mark
	                                          ":" + // colon
	                                          "@" + // at-sign
	                                          "&" + // ampersand
	                                          "=" + // equals sign
	                                          "+" + // plus 
	                                          "$" + // dollar sign
	                                          ","; // comma
	
	/** Contains all characters allowed in a scheme. */
	protected static final String SCHEME_CHARS_ = UNRESERVED_ +
	                                              "+-."; // the other characters allowed in a scheme

	/** Contains all characters allowed in an authority part. */
	protected static final String AUTHORITY_CHARS_ = UNRESERVED_ +
	                                                 ";:@&=+$,"; // the other characters allewed in authority

	/** Contains all characters allowed in a path. */
	protected static final String PATH_CHARS_ = UNRESERVED_ + ";/:@&=+$,";

	/** Contains all characters allowed in a query. */
	protected static final String QUERY_CHARS_ = UNRESERVED_ + RESERVED_;

	/** Contains all characters allowed in a reference. */
	protected static final String REFERENCE_CHARS_ = UNRESERVED_ + RESERVED_;
	
	/** 
	 * This only can be a String or null, because all references using empty path etc.
	 * are no valid references (a '/' has always to be present then).
	 */
	protected String scheme_ = null;
	
	/** 
	 * This only can be a String or null, because all references using empty path etc.
	 * are no valid references (a '/' has always to be present then).
	 */
	protected String authority_ = null;
	
	/** A null value is allowed. */
	protected String path_ = null;
	
	/** A null value is allowed. */
	protected String query_ = null;
	
	/** A null value is allowed. */
	protected String reference_ = null;
	
	/**
	 * For more detailed information see RFC 2396, 
	 * chapter 5.2 ("Resolving Relative References").
	 * @param base the "base URI", whose scheme, authority and path are used.
	 * @param relative the relative URI, which should be absolutized. If it has no scheme,
	 *        authority, path and query, only its reference part is kept.
	 */
	public static URI absolutizeURI(URI base, URI relative)
		throws URIException
	{
		Utils.checkArgForNull(base, "base");
		Utils.checkArgForNull(relative, "candidate");
					
		// Parsed from the string form so that changes to result below never touch relative.
		URI result = new URI(relative.toString());
	
		boolean authorityIsDefinedInRelative = false;
	
		// Without scheme, authority, path and query only the reference is returned.
		if(relative.scheme_ == null && 
		   relative.authority_ == null &&
		   (relative.path_ == null || relative.path_.length() == 0) &&
		   relative.query_ == null)
		{			
			// This is only the reference part.
			URI finalURI = new URI(null, null, null, null, null);
			finalURI.reference_ = result.reference_; // already escaped
			return finalURI;
		}
		// Step 2
		else if(relative.scheme_ != null)
			return result;
		
		// Step 3		
		result.scheme_ = base.scheme_;
	
		// If relative has its own authority, its path is kept unchanged.
		if(relative.authority_ != null)
			authorityIsDefinedInRelative = true;
		else
			result.authority_ = base.authority_;
	
		// The query and reference of relative are always kept; the query of base is never used.
		if(!authorityIsDefinedInRelative && relative.path_ != null)
		{			
			if(relative.path_.startsWith("/"))
			{
				// This is the special case of step 4.
				// We don't need to do anything here.
			}
			else
			{
				// This contains the steps 5 and 6 (in this order).
				try
				{
					result.path_ = Utils.absolutizePath(base.path_, relative.path_, '/');
				}
				catch(UtilsException exc)
				{
					throw new URIException("URI.02", exc);
				}
			}
		}
	
		return result;
	}


	/** 
	 * Takes the separate URI parts and creates a URI.
	 * @param scheme the scheme part of the URI. If the URI's scheme (whether relative or not)
	 *        is not of interest, just take a null object here. The other components
	 *        are treated equally: pass null if you are not interested in them.
	 * @param authority the authority part of the URI.
	 * @param path the path part of the URI.
	 * @param query the query part of the URI.
	 * @param reference the reference part of the URI.
	 */
	public URI(String scheme, String authority, String path, String query, String reference)
	{
		if(scheme != null)
			scheme_ = escape(scheme, SCHEME_CHARS_);
			
		if(authority != null)
			authority_ = escape(authority, AUTHORITY_CHARS_);
		
		if(path != null)
			path_ = escape(path, PATH_CHARS_);
			
		if(query != null)
			query_ = escape(query, QUERY_CHARS_);
			
		if(reference != null)
			reference_ = escape(reference, REFERENCE_CHARS_);		
	}

	/**
	 * This constructor parses the provided string into its separate components and 
	 * stores it internally.<br>
	 * Only the characters of each component are checked; no further URI validation is
	 * performed.
	 * @exception URIException
	 */
	public URI(String uri)
		throws URIException
	{
		Utils.checkArgForNull(uri, "uri");
		int indexCounter = 0;
		
		// The scan is greedy: letters, digits and '.' all match, so "doc.xml" is consumed whole
		// before the check below finds no ':' after it.
		scheme_ = parseComponent(uri, indexCounter, SCHEME_CHARS_);
		indexCounter += scheme_.length();
		
		// A valid scheme must be followed by a ":".
		if(scheme_.length() == 0)
		{
			if(indexCounter < uri.length() && uri.charAt(indexCounter) == ':')
			{
				Object[] exceptionArgs = {uri};
				throw new URIException("URI.01", exceptionArgs);
			}
			
			scheme_ = null;
		}
		else if(indexCounter == uri.length() || uri.charAt(indexCounter) != ':') 
		{	
			// we have no scheme but another part of the URI at the start of this,
			// which is not a scheme (i.e. not followed by a ':')
			indexCounter = 0;
			scheme_ = null;
		}
		else
			indexCounter++;
		
		// An authority can follow.
		if(indexCounter <= uri.length() -2 &&
		   uri.substring(indexCounter, indexCounter+2).equals("//"))
		{
			indexCounter += 2;		
			
			authority_ = parseComponent(uri, indexCounter, AUTHORITY_CHARS_);
			indexCounter += authority_.length();
		}

		// After string parsing path_ is never null, only possibly "". isEmpty and isReference rely
		// on this.
		path_ = parseComponent(uri, indexCounter, PATH_CHARS_);
		indexCounter += path_.length();
		
		if(indexCounter <= uri.length() -1 &&
			uri.substring(indexCounter, indexCounter+1).equals("?"))
		{		
			indexCounter++;
		
			query_ = parseComponent(uri, indexCounter, QUERY_CHARS_);
			indexCounter += query_.length();
		}		
		
		if(indexCounter <= uri.length() -1 &&
			uri.substring(indexCounter, indexCounter+1).equals("#"))
		{		
			indexCounter++;
		
			reference_ = parseComponent(uri, indexCounter, REFERENCE_CHARS_);
			indexCounter += reference_.length();
		}			
		
		// Text left over holds a character not allowed at that point, e.g. the space in "a b" or a
		// second '#'. This constructor never escapes: components are stored exactly as given, and
		// '%' is accepted without checking the hex digits that follow.
		if(indexCounter < uri.length())
		{
			Object[] exceptionArgs = {uri};
			throw new URIException("URI.01", exceptionArgs);
		}
	}
	
	/** 
	 * Returns this URI as a string without its reference part.<br>
	 * These delimiters are used:<br>
	 * <ul>
	 * <li>':' after a scheme occurrence</li>
	 * <li>'//' before an authority occurrence</li>
	 * <li>NO DELIMITER before a path occurrence</li>
	 * <li>'?' before a query occurrence</li>
	 * </ul>
	 */
	public String getURIWithoutReference()
	{
		StringBuffer buffer = new StringBuffer();
		
		if(scheme_ != null)
			buffer.append(scheme_ + ":");
			
		if(authority_ != null)
			buffer.append("//" + authority_);
		
		if(path_ != null)
			buffer.append(path_);
		
		if(query_ != null)
			buffer.append("?" + query_);
		
		return buffer.toString();
	}
	
	/** 
	 * As one of the compatibility methods with java.net.URI this method takes this URI and
	 * returns it as a string (i.e. toString()).<br>
	 * An URI is constructed by its parts and several delimiters.<br>
	 * These delimiters are used just here (ie we have no single properties for this):<br>
	 * <ul>
	 * <li>':' after a scheme occurrence</li>
	 * <li>'//' before an authority occurrence</li>
	 * <li>NO DELIMITER before a path occurrence</li>
	 * <li>'?' before a query occurrence</li>
	 * <li>'#' before a reference occurrence</li>
	 * </ul>
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		if(scheme_ != null)
			buffer.append(scheme_ + ":");
			
		if(authority_ != null)
			buffer.append("//" + authority_);
		
		if(path_ != null)
			buffer.append(path_);
		
		if(query_ != null)
			buffer.append("?" + query_);
		
		if(reference_ != null)
			buffer.append("#" + reference_);
		
		return buffer.toString();
	}
	
	/**
	 * This method tells whether the URI is empty:
	 * that is, whether it has no scheme, no authority, an empty path,
	 * no query and no reference.
	 */
	public boolean isEmpty()
	{
		// A URI built with the component constructor and a null path is never empty. "" is empty,
		// while "#" counts as a reference with an empty reference part.
		return 	(scheme_ == null &&
				 authority_ == null &&
				 "".equals(path_) &&
				 query_ == null &&
				 reference_ == null);
	}

	/**
	 * This method tells whether the URI is a reference:
	 * that is, whether it has only a reference part.
	 */
	public boolean isReference()
	{
		return 	(scheme_ == null &&
				 authority_ == null &&
				 "".equals(path_) &&
				 query_ == null &&
				 reference_ != null);
	}
	
	public String getScheme()
	{
		return scheme_;
	}
	
	public String getSchemeUnescaped()
	{
		return scheme_ == null ? null : unescape(scheme_);		
	}
	
	public String getAuthority()
	{
		return authority_;
	}

	public String getAuthorityUnescaped()
	{
		return authority_ == null ? null : unescape(authority_);		
	}

	public String getPath()
	{
		return path_;
	}

	public String getPathUnescaped()
	{
		return path_ == null ? null : unescape(path_);		
	}

	public String getQuery()
	{
		return query_;
	}

	public String getQueryUnescaped()
	{
		return query_ == null ? null : unescape(query_);		
	}
	
	public String getReference()
	{
		return reference_;
	}

	public String getReferenceUnescaped()
	{
		return reference_ == null ? null : unescape(reference_);		
	}

	/**
	 * Absolute means only that a scheme is present; the other components play no part.
	 */
	public boolean isAbsolute()
	{
		return scheme_ != null;
	}

	/** This method escapes a string with the characters allowed.*/
	protected String escape(String original, String allowedChars)
	{
		Utils.checkArgForNull(original, "original");
		Utils.checkArgForNull(allowedChars, "allowedChars");
		StringBuffer buffer = new StringBuffer();
		
		// The string is escaped byte by byte in its UTF8 encoding.
		byte[] utf8Bytes;
		
		try
		{
			utf8Bytes = original.getBytes("UTF8");
		}
		catch(Exception exc)
		{
			// This exception should never occur, because UTF8 encoding is needed in every JVM!
			throw new IXSILRuntimeException("IXSILRuntime.01", exc);
		}
		
		for(int counter = 0; counter < utf8Bytes.length; counter++)
		{
			// Maps the signed byte into the range 0 to 255, so non-ASCII bytes are not negative.
			int currentByte = (int)utf8Bytes[counter] & 0xFF; // Converting signedness.
						
			// Bytes of 128 and above belong to multi-byte UTF-8 sequences and are always escaped,
			// e.g. 'é' (C3 A9) becomes "%c3%a9" with lowercase hex. '%' is in no allowed set, so
			// escaping an already escaped string turns "%" into "%25".
			if(currentByte >= 128 || 
			   allowedChars.indexOf((char)currentByte) == -1)
			{
				buffer.append('%');
				// Always two hex digits, as unescape expects.
				if(currentByte < 0x10)
					buffer.append('0');
				buffer.append(Integer.toHexString(currentByte));
				
			}
			else
				buffer.append((char)currentByte);
				
			
		}
		
		return buffer.toString();
	}

	/** This method unescapes the provided String.*/
	protected String unescape(String escaped)
	{
		Utils.checkArgForNull(escaped, "escaped");
	
		char currentChar;	
		StringBuffer buffer = new StringBuffer(escaped.length());
				
		for(int counter = 0; counter < escaped.length(); counter++)
		{
			currentChar = escaped.charAt(counter);
			
			// Non-hex digits after '%' throw NumberFormatException, and a truncated sequence
			// throws StringIndexOutOfBoundsException. Continuation bytes are not validated. Only
			// '%' sequences are decoded, so '+' stays '+'.
			if(currentChar == '%')
			{		
				// The leading byte fixes the sequence length. Each escaped byte takes three
				// characters, and each counter increment below is one less than the sequence
				// length times three, because the loop adds one more.
				int[] bytes = new int[4]; // max of 4 byte in UTF8

				// We have at least 2 digits of hex.
				String currentHexValue = escaped.substring(counter + 1, counter + 3);	
			
				bytes[0] = Integer.parseInt(currentHexValue, 16);
	
				// The tests must go from longest to shortest: 0xF0 also matches the 0xE0 and 0xC0
				// masks. A 4-byte value lies above 0xFFFF and is appended as a surrogate pair.
				if((bytes[0] & 0xF0) == 0xF0) // 1111 0000: 4 bytes in sequence.
				{
					for(int i = 1; i < 4; i++)
						bytes[i] = Integer.parseInt(escaped.substring(counter + 3 * i + 1, counter + 3 * i + 3), 16);

					// SubEncoding: 11110+3 10+6 10+6 10+6
					buffer.appendCodePoint(((bytes[0] & 0x7) << 18) + ((bytes[1] & 0x3F) << 12) +
					                       ((bytes[2] & 0x3F) << 6) + (bytes[3] & 0x3F));

					// increase counter to skip the parsed characters, which counts for 11.
					counter += 11;
				}
				else if((bytes[0] & 0xE0) == 0xE0) // 1110 0000: 3 bytes in sequence.
				{
					currentHexValue = escaped.substring(counter + 4, counter + 6);		
					bytes[1] = Integer.parseInt(currentHexValue, 16);
					
					currentHexValue = escaped.substring(counter + 7, counter + 9);		
					bytes[2] = Integer.parseInt(currentHexValue, 16);
					
					// SubEncoding: 1110+4 00+2 00+2 00000
					buffer.append((char)(((bytes[0] & 0xF) << 12) + ((bytes[1] & 0x3F) << 6) + (bytes[2] & 0x3F)));
					
					// increase counter to skip the parsed characters, which counts for 8.
					counter += 8;
				}
				else if((bytes[0] & 0xC0) == 0xC0) // 1100 0000: 2 byte in sequence.
				{
					// Example: "%c3%a9" gives ((0xC3 & 0x1F) << 6) + (0xA9 & 0x3F), which is 0xC0
					// + 0x29 = 0xE9, the character 'é'.
					currentHexValue = escaped.substring(counter + 4, counter + 6);		
					bytes[1] = Integer.parseInt(currentHexValue, 16);
					
					// SubEncoding: 110+5 00+2 00000
					buffer.append((char)(((bytes[0] & 0x1F) << 6) + (bytes[1] & 0x3F)));

					// increase counter to skip the parsed characters, which counts for 5.
					counter += 5;
				}
				else if((bytes[0] & 0x80) == 0)  // 1000 0000: single byte character.
				{
					buffer.append((char)bytes[0]);
					
					// We have 2 digits of hex
					counter += 2;
				}
				// A continuation byte without a leading byte.
				else
					throw new IXSILRuntimeException("IXSILRuntime.01");
			}
			else
				buffer.append(currentChar);
		}
		
		return buffer.toString();
	}	
	
	/** 
	 * This method parses the provided String uri, starting at the provided fromIndex.
	 * It returns the substring until the first character not contained in allowedChars.   
	 */
	protected String parseComponent(String uri, int fromIndex, String allowedChars)
	{
		Utils.checkArgForNull(uri, "uri");
		// fromIndex may equal the length of uri, in which case the component is "".
		Utils.checkArgForCondition("fromIndex", fromIndex < 0 || fromIndex > uri.length());
		Utils.checkArgForNull(allowedChars, "allowedChars");
		
		// With '%' allowed, escaped triplets stay inside the component; their hex digits are
		// already among the unreserved characters.
		allowedChars = allowedChars + "%"; // we must parse the "%"-encoding.
		int counter = fromIndex;
		
		while(counter < uri.length() && allowedChars.indexOf(uri.charAt(counter)) != -1)		
			counter++;
		
		return uri.substring(fromIndex, counter);
	}
}
