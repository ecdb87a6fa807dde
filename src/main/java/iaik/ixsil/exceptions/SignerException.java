/*
 * Checked exception below SignatureHandlerException; its constructors forward unchanged, so it is
 * caught by handlers for SignatureHandlerException and IXSILException.
 */
package iaik.ixsil.exceptions;

public class SignerException extends SignatureHandlerException
{
	/**
	 * No messageId is set, so getMessageId returns a placeholder.
	 */
	public SignerException()
	{
		super();
	}

	public SignerException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public SignerException( String messageId )
	{
		super( messageId );
	}

	public SignerException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public SignerException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public SignerException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
