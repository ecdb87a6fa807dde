/*
 * Checked IXSILException subtype; its constructors only delegate, so the bundle lookup and
 * wrapped-throwable handling happen in IXSILException.
 */
package iaik.ixsil.exceptions;

public class XPathUtilsException extends IXSILException {
	public XPathUtilsException() {
		super();
	}

	public XPathUtilsException(Throwable wrappedThrowable) {
		super(wrappedThrowable);
	}

	public XPathUtilsException(String messageId) {
		super(messageId);
	}

	/**
	 * The wrapped throwable is not the standard cause, so getCause returns null; use
	 * getWrappedThrowable.
	 */
	public XPathUtilsException(String messageId, Throwable wrappedThrowable) {
		super(messageId, wrappedThrowable);
	}

	public XPathUtilsException(String messageId, Object[] messageArguments) {
		super(messageId, messageArguments);
	}

	public XPathUtilsException(String messageId, Object[] messageArguments, Throwable wrappedThrowable) {
		super(messageId, messageArguments, wrappedThrowable);
	}
}
