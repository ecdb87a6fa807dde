/*
 * Checked IXSILException subtype with no state of its own; each constructor hands messageId,
 * message arguments and wrapped throwable to IXSILException, which builds the text from the
 * exceptionMessages bundle.
 */
package iaik.ixsil.exceptions;

public class TransformInstructionException extends IXSILException
{
        public TransformInstructionException()
        {
                super();
        }

        public TransformInstructionException( Throwable wrappedThrowable )
        {
                super( wrappedThrowable );
        }

        public TransformInstructionException( String messageId )
        {
                super( messageId );
        }

        public TransformInstructionException( String messageId, Throwable wrappedThrowable )
        {
                super( messageId, wrappedThrowable );
        }

        /**
         * Arguments fill the text's placeholders: 'Transform {0} failed' with {"2"} gives
         * 'Transform 2 failed'.
         */
        public TransformInstructionException( String messageId, Object[] messageArguments )
        {
                super( messageId, messageArguments );
        }

        public TransformInstructionException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
        {
                super( messageId, messageArguments, wrappedThrowable );
        }

}
