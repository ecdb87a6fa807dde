/*
 * Checked IXSILException subtype with no state of its own; every constructor hands its arguments
 * to the IXSILException constructor of the same parameter list.
 */
package iaik.ixsil.exceptions;

public class InternalReferenceResolverException extends IXSILException
{

	/**
	 * Message is the fixed default text and getMessageId returns a placeholder, since no id is
	 * given.
	 */
	public InternalReferenceResolverException()
	{
		super();
	}

	public InternalReferenceResolverException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public InternalReferenceResolverException( String messageId )
	{
		super( messageId );
	}

	public InternalReferenceResolverException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public InternalReferenceResolverException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public InternalReferenceResolverException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
