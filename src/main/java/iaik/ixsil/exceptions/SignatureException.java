/*
 * Checked IXSILException subtype; its constructors forward unchanged, so lookup, formatting and
 * wrapped-throwable printing live in IXSILException.
 */
package iaik.ixsil.exceptions;

public class SignatureException extends IXSILException
{
	public SignatureException()
	{
		super();
	}

	public SignatureException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public SignatureException( String messageId )
	{
		super( messageId );
	}

	public SignatureException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	/**
	 * Arguments fill {0}-style placeholders of the bundle text through MessageFormat.
	 */
	public SignatureException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public SignatureException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
