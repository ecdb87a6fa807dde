/*
 * Checked IXSILException subtype that adds nothing; its six constructors pass messageId, arguments
 * and wrapped throwable straight through to IXSILException.
 */
package iaik.ixsil.exceptions;

public class AlgorithmFactoryException extends IXSILException
{
	public AlgorithmFactoryException()
	{
		super();
	}

	/**
	 * Only the wrapped throwable is kept; the message is the fixed default text and getMessageId
	 * returns a placeholder.
	 */
	public AlgorithmFactoryException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public AlgorithmFactoryException( String messageId )
	{
		super( messageId );
	}

	public AlgorithmFactoryException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public AlgorithmFactoryException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public AlgorithmFactoryException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
