/*
 * Base checked exception whose message text is looked up by messageId in the exceptionMessages
 * resource bundle, optionally formatted with MessageFormat arguments; the text is fixed at
 * construction. The bundle and a separator line sit in static fields set by init, shared by every
 * instance and subclass. A wrapped throwable is kept apart from the standard cause and printed
 * after this exception's own stack trace.
 */
package iaik.ixsil.exceptions;

import iaik.ixsil.init.IXSILConstants;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class IXSILException extends Exception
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
	 * bundle is used. A missing bundle or WrappingMessage key makes getBundle or getString throw
	 * MissingResourceException. This does not touch the separate statics of IXSILRuntimeException.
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

	protected static String getExceptionMessage( String messageId )
	{
		try
		{
			return exceptionMessages_.getString( messageId );
		}
		catch ( Throwable t )
		{
			// Any lookup failure, a null id or an unknown key among them, ends here, so
			// constructors do not throw.
			return "No exception message found.";
		}
	}

	public String getMessageId()
	{
		if ( messageId_ == null )
		{
			return "No exception message identifier specified.";
		}
		else
		{
			return messageId_;
		}
	}

	public IXSILException()
	{
		super( "No exception message specified." );
	}

	public IXSILException( Throwable wrappedThrowable )
	{
		this();
		// Kept in its own field rather than passed to super, so getCause returns null.
		wrappedThrowable_ = wrappedThrowable;
	}

	public IXSILException( String messageId )
	{
		super( getExceptionMessage( messageId ) );
		messageId_ = messageId;
	}

	public IXSILException( String messageId, Throwable wrappedThrowable )
	{
		this( messageId );
		wrappedThrowable_ = wrappedThrowable;
	}

	public IXSILException( String messageId, Object[] messageArguments )
	{
		// The bundle text is a MessageFormat pattern: 'File {0} missing' with arguments {"a.xml"}
		// gives 'File a.xml missing'.
		super( MessageFormat.format( getExceptionMessage( messageId ), messageArguments ) );
		messageId_ = messageId;
	}

	public IXSILException( String messageId, Object[] messageArguments, Throwable wrappedThrowable )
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
		// Locking the stream keeps this trace, the separator and the wrapped trace together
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
