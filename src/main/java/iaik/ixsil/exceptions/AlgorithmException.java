/*
 * Checked IXSILException subtype with no state of its own; each constructor forwards to the
 * IXSILException constructor of the same shape, which turns the messageId into bundle text.
 */
package iaik.ixsil.exceptions;

public class AlgorithmException extends IXSILException
{
	/**
	 * No messageId is set, so getMessageId returns a placeholder.
	 */
	public AlgorithmException()
	{
		super();
	}

	public AlgorithmException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public AlgorithmException( String messageId )
	{
		super( messageId );
	}

	public AlgorithmException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public AlgorithmException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public AlgorithmException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
