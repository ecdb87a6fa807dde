/*
 * Checked IXSILException subtype whose constructors only delegate, so message lookup, argument
 * formatting and wrapped-throwable printing all happen in IXSILException.
 */
package iaik.ixsil.exceptions;

public class CanonicalXMLSerializerException extends IXSILException
{
	public CanonicalXMLSerializerException()
	{
		super();
	}

	public CanonicalXMLSerializerException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	/**
	 * An id missing from the exceptionMessages bundle yields the text "No exception message
	 * found." instead of an error.
	 */
	public CanonicalXMLSerializerException( String messageId )
	{
		super( messageId );
	}

	public CanonicalXMLSerializerException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public CanonicalXMLSerializerException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public CanonicalXMLSerializerException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
