/*
 * Checked IXSILException subtype with no state of its own; each constructor delegates so that text
 * is taken from the exceptionMessages bundle by messageId.
 */
package iaik.ixsil.exceptions;

public class RetrievalMethodException extends IXSILException
{	
		public RetrievalMethodException()
		{
			super();
		}
	
		public RetrievalMethodException( Throwable wrappedThrowable )
		{
			super( wrappedThrowable );
		}
	
		/**
		 * An id absent from the bundle gives "No exception message found." while getMessageId
		 * still returns the id.
		 */
		public RetrievalMethodException( String messageId )
		{
			super( messageId );
		}
	
		public RetrievalMethodException( String messageId, Throwable wrappedThrowable )
		{
			super( messageId, wrappedThrowable );
		}
	
		public RetrievalMethodException( String messageId, Object[] messageArguments )
		{
			super( messageId, messageArguments );
		}
	
		public RetrievalMethodException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
		{
			super( messageId, messageArguments, wrappedThrowable );
		}
}
