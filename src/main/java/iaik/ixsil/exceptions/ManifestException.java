/*
 * Checked IXSILException subtype with no fields; its constructors delegate, so the bundle lookup
 * by messageId happens in IXSILException.
 */
package iaik.ixsil.exceptions;

public class ManifestException extends IXSILException
{
	/**
	 * Leaves messageId and wrapped throwable unset; the message is the fixed default text.
	 */
	public ManifestException()
	{
		super();
	}

	public ManifestException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public ManifestException( String messageId )
	{
		super( messageId );
	}

	public ManifestException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	public ManifestException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public ManifestException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
