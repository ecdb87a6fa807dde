/*
 * Checked IXSILException subtype; each constructor forwards its messageId, message arguments and
 * wrapped throwable unchanged to IXSILException.
 */
package iaik.ixsil.exceptions;

public class KeyProviderException extends IXSILException
{
	public KeyProviderException()
	{
		super();
	}

	public KeyProviderException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public KeyProviderException( String messageId )
	{
		super( messageId );
	}

	public KeyProviderException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	/**
	 * With bundle text 'Key {0} unknown' and arguments {"k1"}, MessageFormat yields 'Key k1
	 * unknown'.
	 */
	public KeyProviderException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public KeyProviderException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}
}
