/*
 * Checked IXSILException subtype; every constructor delegates, so message text comes from the
 * bundle by messageId.
 */
package iaik.ixsil.exceptions;

public class URIException extends IXSILException
{
	public URIException()
	{
		super();
	}

	/**
	 * Message is the fixed default text; the throwable is kept for printing only, not as getCause.
	 */
	public URIException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public URIException( String messageId )
	{
		super( messageId );
	}

	public URIException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public URIException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public URIException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
