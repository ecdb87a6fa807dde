package iaik.ixsil.init;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Gives access to the configuration of the library. The init, algorithm and key manager
 * properties are loaded on first use from the files init.properties, algorithms.properties and
 * keyManager.properties in the package iaik.ixsil.init on the classpath; an edited copy placed
 * earlier on the classpath replaces the shipped one.
 */
public class IXSILInit
{
	/**
	 * Loaded during class initialization, so a missing or unreadable file makes the first use of
	 * this class throw ExceptionInInitializerError and every later use NoClassDefFoundError.
	 */
	protected static final Properties initProperties_ = loadProperties( "init.properties" );

	protected static final Properties algorithmProperties_ = loadProperties( "algorithms.properties" );

	protected static final Properties keyManagerProperties_ = loadProperties( "keyManager.properties" );

	protected static Properties loadProperties( String name )
	{
		Properties properties = new Properties();
		// A name without a leading slash is resolved relative to this class's package,
		// iaik/ixsil/init.
		try ( InputStream in = IXSILInit.class.getResourceAsStream( name ) )
		{
			if ( in == null )
			{
				throw new IllegalStateException( "Configuration file " + name + " not found on the classpath." );
			}
			properties.load( in );
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( "Configuration file " + name + " cannot be read.", e );
		}
		return properties;
	}

	/**
	 * Returns the init property with the given key, or null if it is not set.
	 */
	public static String getInitProperty( String key )
	{
		return initProperties_.getProperty( key );
	}

	/**
	 * Returns the algorithm property with the given key (prefix and algorithm URI), or null if it
	 * is not set.
	 */
	public static String getAlgorithmProperty( String key )
	{
		return algorithmProperties_.getProperty( key );
	}

	/**
	 * Returns the key manager property with the given key, or null if it is not set.
	 */
	public static String getKeyManagerProperty( String key )
	{
		return keyManagerProperties_.getProperty( key );
	}

	/**
	 * Returns true if the init property DebugLog.Print is true.
	 */
	public static boolean getPrintDebugLog()
	{
		// A missing key, or any value other than "true" in any letter case, gives false.
		return Boolean.parseBoolean( getInitProperty( "DebugLog.Print" ) );
	}

	/**
	 * Returns the stream the debug log is printed to.
	 */
	public static PrintStream getDebugLogPrintStream()
	{
		return System.out;
	}
}
