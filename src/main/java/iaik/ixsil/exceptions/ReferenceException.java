/*
 * Checked IXSILException subtype that adds nothing; every constructor passes its arguments through
 * to the matching IXSILException constructor.
 */
package iaik.ixsil.exceptions;

public class ReferenceException extends IXSILException
{
	public ReferenceException()
	{
		super();
	}

	/**
	 * Keeps the throwable only for printStackTrace and getWrappedThrowable; getCause stays null.
	 */
	public ReferenceException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public ReferenceException( String messageId )
	{
		super( messageId );
	}

	public ReferenceException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public ReferenceException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public ReferenceException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
