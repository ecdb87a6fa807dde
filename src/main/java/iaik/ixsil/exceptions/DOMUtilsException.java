/*
 * Checked IXSILException subtype; every constructor forwards its arguments unchanged to the
 * matching IXSILException constructor.
 */
package iaik.ixsil.exceptions;

public class DOMUtilsException extends IXSILException
{
	public DOMUtilsException()
	{
		super();
	}

	public DOMUtilsException( Throwable wrappedThrowable )
	{
		super( wrappedThrowable );
	}

	public DOMUtilsException( String messageId )
	{
		super( messageId );
	}

	public DOMUtilsException( String messageId, Throwable wrappedThrowable )
	{
		super( messageId, wrappedThrowable );
	}

	/**
	 * Arguments fill the {0}, {1} placeholders of the bundle text through MessageFormat; a text
	 * 'Node {0}' with {"x"} becomes 'Node x'.
	 */
	public DOMUtilsException( String messageId, Object[] messageArguments )
	{
		super( messageId, messageArguments );
	}

	public DOMUtilsException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		super( messageId, messageArguments, wrappedThrowable );
	}

}
