/*
 * Checked IXSILException subtype that only delegates; message lookup, formatting and printing of
 * the wrapped throwable are all inherited.
 */
package iaik.ixsil.exceptions;

public class KeyManagerException extends IXSILException
{
	public KeyManagerException()
	{
		super();
	}

	public KeyManagerException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public KeyManagerException( String messageId )
	{
		super( messageId );
	}

	/**
	 * The id selects bundle text; the wrapped throwable is printed after this trace, separated by
	 * the wrapping message.
	 */
	public KeyManagerException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public KeyManagerException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public KeyManagerException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
