/*
 * Unchecked twin of IXSILException: message text is looked up by messageId in the
 * exceptionMessages bundle, optionally formatted with arguments, and a wrapped throwable is
 * printed after the own stack trace. Its bundle and separator are static fields of this class
 * alone, so IXSILException.init does not change them; switching locale needs both init methods
 * called.
 */
package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class IXSILRuntimeException extends RuntimeException
{
	protected static ResourceBundle exceptionMessages_;

	protected static String wrappingMessage_;

	static
	{
		// Loads the message texts of the default locale, so that even an exception built before
		// anything else of the library carries its text.
		init( null, null );
	}

	protected String messageId_;

	protected Throwable wrappedThrowable_ = null;

	/**
	 * Both language and country must be non-null to pick a locale; otherwise the default locale's
	 * bundle is loaded. Texts of exceptions already built keep the earlier language.
	 */
	public static void init( String language, String country )
	{
		if ( language != null && country != null )
		{
			exceptionMessages_ = ResourceBundle
					.getBundle( "exceptionMessages", new Locale( language, country ) );
		}
		else
		{
			exceptionMessages_ = ResourceBundle.getBundle( "exceptionMessages" );
		}

		wrappingMessage_ = new StringBuffer().append( IXSILConstants.NL_ ).append( IXSILConstants.NL_ ).append(
				exceptionMessages_.getString( "WrappingMessage" ) ).append( IXSILConstants.NL_ ).append(
				IXSILConstants.NL_ ).toString();
	}

	private static String getExceptionMessage( String messageId )
	{
		try
		{
			return exceptionMessages_.getString( messageId );
		}
		catch ( Throwable t )
		{
			// Any lookup failure, such as a null id or an unknown key, falls back to this text so
			// construction does not throw.
			return "No exception message found.";
		}
	}

	public String getMessageId()
	{
		if ( messageId_ == null )
		{
			// Both constructors without a messageId leave it null and end up here.
			return "No exception message identifier specified.";
		}
		else
		{
			return messageId_;
		}
	}

	public IXSILRuntimeException()
	{
		super( "No exception message specified." );
	}

	public IXSILRuntimeException( Throwable wrappedThrowable )
	{
		this();
		wrappedThrowable_ = wrappedThrowable;
	}

	public IXSILRuntimeException( String messageId )
	{
		super( getExceptionMessage( messageId ) );
		messageId_ = messageId;
	}

	public IXSILRuntimeException( String messageId, Throwable wrappedThrowable )
	{
		this( messageId );
		wrappedThrowable_ = wrappedThrowable;
	}

	public IXSILRuntimeException( String messageId, Object[] messageArguments )
	{
		// The bundle text acts as a MessageFormat pattern: 'Bad {0} at {1}' with {"URI", 3} gives
		// 'Bad URI at 3'.
		super( MessageFormat.format( getExceptionMessage( messageId ), messageArguments ) );
		messageId_ = messageId;
	}

	public IXSILRuntimeException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
	{
		this( messageId, messageArguments );
		wrappedThrowable_ = wrappedThrowable;
	}

	public void printStackTrace()
	{
		synchronized ( System.err )
		{
			super.printStackTrace();
			if ( wrappedThrowable_ != null )
			{
				System.err.println( wrappingMessage_ );
				wrappedThrowable_.printStackTrace();
			}
		}
	}

	public void printStackTrace( PrintStream s )
	{
		// Holding the stream's lock keeps this trace, the separator and the wrapped trace together
		// against other threads that lock the same stream.
		synchronized ( s )
		{
			super.printStackTrace( s );
			if ( wrappedThrowable_ != null )
			{
				s.println( wrappingMessage_ );
				wrappedThrowable_.printStackTrace( s );
			}
		}
	}

	public void printStackTrace( PrintWriter s )
	{
		synchronized ( s )
		{
			super.printStackTrace( s );
			if ( wrappedThrowable_ != null )
			{
				s.println( wrappingMessage_ );
				wrappedThrowable_.printStackTrace( s );
			}
		}
	}

	public Throwable getWrappedThrowable()
	{
		return wrappedThrowable_;
	}
}
