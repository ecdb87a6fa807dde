/*
 * Checked IXSILException subtype with no fields; each constructor forwards its arguments to the
 * IXSILException constructor of the same shape.
 */
package iaik.ixsil.exceptions;

public class X509TrustManagerException extends IXSILException {
	
	public X509TrustManagerException() {
		super();
	}

	public X509TrustManagerException(Throwable wrappedThrowable) {
		super(wrappedThrowable);
	}

	public X509TrustManagerException(String messageId) {
		super(messageId);
	}

	/**
	 * Text comes from the bundle by id; the throwable is printed after this trace.
	 */
	public X509TrustManagerException(String messageId, Throwable wrappedThrowable) {
		super(messageId, wrappedThrowable);
	}

	public X509TrustManagerException(String messageId, Object[] messageArguments) {
		super(messageId, messageArguments);
	}

	public X509TrustManagerException(String messageId, Object[] messageArguments, Throwable wrappedThrowable) {
		super(messageId, messageArguments, wrappedThrowable);
	}
}
