/*
 * Checked IXSILException subtype; its constructors delegate unchanged, so text comes from the
 * exceptionMessages bundle by messageId.
 */
package iaik.ixsil.exceptions;

public class InitException extends IXSILException
{
	public InitException()
	{
		super();
	}

	public InitException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public InitException( String messageId )
	{
		super( messageId );
	}

	public InitException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public InitException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	/**
	 * Formats the looked-up text with the arguments and keeps the wrapped throwable for
	 * printStackTrace.
	 */
	public InitException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
