/*
 * Checked IXSILException subtype and common supertype of SignerException and VerifierException, so
 * one catch of it covers both; the constructors only delegate.
 */
package iaik.ixsil.exceptions;

public class SignatureHandlerException extends IXSILException
{
	public SignatureHandlerException()
	{
		super();
	}

	public SignatureHandlerException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public SignatureHandlerException( String messageId )
	{
		super( messageId );
	}

	/**
	 * The wrapped throwable is printed after this trace, separated by the wrapping message.
	 */
	public SignatureHandlerException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public SignatureHandlerException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public SignatureHandlerException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
