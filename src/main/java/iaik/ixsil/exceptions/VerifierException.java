/*
 * Checked exception below SignatureHandlerException, so a catch of that type also catches it; each
 * constructor forwards its arguments unchanged.
 */
package iaik.ixsil.exceptions;

public class VerifierException extends SignatureHandlerException
{
	public VerifierException()
	{
		super();
	}

	public VerifierException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	/**
	 * The id is looked up in the exceptionMessages bundle and kept for getMessageId.
	 */
	public VerifierException( String messageId )
	{
		super( messageId );
	}

	public VerifierException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public VerifierException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public VerifierException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
