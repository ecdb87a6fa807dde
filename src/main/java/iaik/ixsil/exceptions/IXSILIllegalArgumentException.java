/*
 * Unchecked exception built on IXSILRuntimeException, so methods may throw it without declaring
 * it; each constructor forwards unchanged, and its text uses the runtime class's bundle, set by
 * IXSILRuntimeException.init.
 */
package iaik.ixsil.exceptions;

public class IXSILIllegalArgumentException extends IXSILRuntimeException
{
    public IXSILIllegalArgumentException ()
    {
        super();
    }

    public IXSILIllegalArgumentException (Throwable wrappedThrowable)
    {
        super(wrappedThrowable);
    }

    /**
     * An unknown or null id gives "No exception message found."
     */
    public IXSILIllegalArgumentException (String messageId)
    {
        super(messageId);
    }

    public IXSILIllegalArgumentException (String messageId, Throwable wrappedThrowable)
    {
        super(messageId, wrappedThrowable);
    }

    public IXSILIllegalArgumentException (String messageId, Object[] messageArguments)
    {
        super(messageId, messageArguments);
    }

    public IXSILIllegalArgumentException(String messageId, Object[] messageArguments, Throwable wrappedThrowable)
    {
        super(messageId, messageArguments, wrappedThrowable);
    }
}
