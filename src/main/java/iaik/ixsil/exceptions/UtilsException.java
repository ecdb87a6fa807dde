/*
 * Checked IXSILException subtype that adds nothing; its constructors forward arguments unchanged
 * to IXSILException.
 */
package iaik.ixsil.exceptions;

public class UtilsException extends IXSILException
{
	public UtilsException()
	{
		super();
	}

	public UtilsException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public UtilsException( String messageId )
	{
		super( messageId );
	}

	public UtilsException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public UtilsException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	/**
	 * Formats the bundle text with the arguments and keeps the throwable, which printStackTrace
	 * prints after this trace.
	 */
	public UtilsException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
