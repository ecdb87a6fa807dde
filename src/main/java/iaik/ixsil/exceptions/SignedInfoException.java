/*
 * Checked IXSILException subtype that only delegates; every constructor forwards its arguments to
 * IXSILException of the same shape.
 */
package iaik.ixsil.exceptions;

public class SignedInfoException extends IXSILException
{
	public SignedInfoException()
	{
		super();
	}

	public SignedInfoException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	/**
	 * Unknown or null ids yield "No exception message found." rather than a failure.
	 */
	public SignedInfoException( String messageId )
	{
		super( messageId );
	}

	public SignedInfoException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public SignedInfoException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public SignedInfoException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
