/*
 * Checked IXSILException subtype with no fields of its own; the constructors delegate so that
 * message text comes from the exceptionMessages bundle by messageId.
 */
package iaik.ixsil.exceptions;

public class ExternalReferenceResolverException extends IXSILException
{

	public ExternalReferenceResolverException()
	{
		super();
	}

	public ExternalReferenceResolverException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public ExternalReferenceResolverException( String messageId )
	{
		super( messageId );
	}

	/**
	 * The wrapped throwable is printed after this trace by printStackTrace but is not the standard
	 * cause, so getCause returns null.
	 */
	public ExternalReferenceResolverException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public ExternalReferenceResolverException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public ExternalReferenceResolverException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
