package norvinia;

import norvinia.exception.ExceptionUtil;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class is a consolidation of all short, easy to implement, one line functions that don't have any state.
 * <ul>
 *   <li /> Sort collections.
 *   <li /> Print variables with line numbers.
 *   <li /> Convenience methods to sleep.
 *   <li /> Open files and directories.
 *   <li /> Detect operating system and versions of Java.
 * </ul>
 */
public class Util
{
	// C o l l e c t i o n   s o r t i n g
	// -----------------------------------

	/**
	 * Sort a collection. Return a sorted copy without changing the parameter.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Comparable<T>> List<T> sortCollection( Collection<T> unsortedCollection )
	{
		ArrayList<T> sortedList = new ArrayList<T>( unsortedCollection );
		Collections.sort( sortedList );
		return sortedList;
	}


	/**
	 * Sort a string list using the Java Collator sort.  This has the advantage of using the local language to sort.
	 */
	public static void sortStringListWithLocale( List<String> listToSort )
	{
		Collator comparator = Collator.getInstance();
		comparator.setStrength( Collator.PRIMARY );  // Primary makes "a" and "A" the same.  Secondary makes "a" and "A" different.

		Collections.sort( listToSort, comparator );
	}


	/**
	 * Sort a string list using the Java String.CASE_INSENSITIVE_ORDER comparator.
	 * <p>
	 * This is less robust than using a Collator sort, but in many cases it will be more efficient.
	 * <p>
	 * The Java Collator is used where ever possible.
	 */
	public static void sortStringListCaseInsensitiveOrder( List<String> listToSort )
	{
		Collections.sort( listToSort, String.CASE_INSENSITIVE_ORDER );
	}


	// P r i n t   m e s s a g e s   w i t h   s o u r c e   l i n e   i n f o r m a t i o n
	//-------------------------------------------------------------------------------------
	// Print a variable with the calling source location and the current time as a prefix.
	// This makes the output much easier to read.
	//
	// A typical output is:  example.server.Worker.run(Worker.java:42) (01/03/2017 07:40:00.683):

	public static void printMessageWithSourceLine( double sendToOut )    { printMessageWithSourceLineLocal( "" + sendToOut ); }
	public static void printMessageWithSourceLine( long sendToOut )      { printMessageWithSourceLineLocal( "" + sendToOut ); }
	public static void printMessageWithSourceLine( boolean sendToOut )   { printMessageWithSourceLineLocal( "" + sendToOut ); }
	public static void printMessageWithSourceLine( boolean[] sendToOut ) { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( byte[] sendToOut )    { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( int[] sendToOut )     { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( long[] sendToOut )    { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( float[] sendToOut )   { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( double[] sendToOut )  { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( Object[] sendToOut )  { printMessageWithSourceLineLocal( Arrays.toString( sendToOut ) ); }
	public static void printMessageWithSourceLine( String sendToOut )    { printMessageWithSourceLineLocal( sendToOut ); }
	public static void printMessageWithSourceLine( Date sendToOut )      { printMessageWithSourceLineLocal( DateUtil.dateToDateAndTimeString( sendToOut ) ); }

	public static void printMessageWithSourceLine( Object sendToOut )
	{
		if ( sendToOut == null )
		{
			printMessageWithSourceLineLocal( "null" );
		}
		else
		{
			printMessageWithSourceLineLocal( sendToOut.toString() );
		}
	}


	public static void printMessageWithSourceLine()
	{
		printMessageWithSourceLineLocal( "" );
	}


	private static void printMessageWithSourceLineLocal( String sendToOut )
	{
		StackTraceElement[] stackTraceElement = ExceptionUtil.stackToStackTraceElements();

		if ( stackTraceElement != null && stackTraceElement.length >= 4 )
		{
			// To calculate where this function was called add 3 to the index.
			// index  0 is the util.java routine that was called to display the stack trace  Thread.dumpStack()
			// index  1 is the Util.java routine that was called to display the stack trace  ExceptionUtil.stackToStackTraceElements()
			// index  2 is the printMessageWithSourceLine() from Util.java
			// index  3 is where printMessageWithSourceLine() was called from.

			sendToOut = stackTraceElement[3] + " (" + DateUtil.dateToDateAndTimeString( new Date() ) + "):\n" + "    " + sendToOut;
		}

		System.out.println( sendToOut );
	}


	public static void printCurrentSourceLine()
	{
		printCurrentSourceLine( 1, false );
	}


	public static void printCurrentSourceLine( int howFarToGoBack, boolean printToErr )
	{
		StackTraceElement[] stackTraceElement = ExceptionUtil.stackToStackTraceElements();

		// If the code uses obfuscation the source code names might not work.
		if ( printToErr == true )
		{
			System.err.println( stackTraceElement[2 + howFarToGoBack] );
		}
		else
		{
			System.out.println( stackTraceElement[2 + howFarToGoBack] );
		}
	}


	public static String sourcePathLocationToString( String pathToClassFile, String sourceFileName, int sourceFileLine )
	{
		String className = sourceFileName.replace( pathToClassFile, "" ).replace( "\\", "." ).replace( ".java", "" );
		return sourceClassLocationToString( className, sourceFileName, sourceFileLine );
	}


	public static String sourceClassLocationToString( String className, String sourceFileName, int sourceFileLine )
	{
		return "\tat " + className + ".dummyMethod(" + FileUtil.calculateFileName( sourceFileName ) + ":" + sourceFileLine + ")";
	}


	public static void printSourcePathLocation( String pathToClassFile, String sourceFileName, int sourceFileLine )
	{
		String sendToOut = sourcePathLocationToString( pathToClassFile, sourceFileName, sourceFileLine );
		System.out.println( sendToOut );
	}


	public static void printClassLocation( String className, String sourceFileName, int sourceFileLine )
	{
		String sendToOut = sourceClassLocationToString( className, sourceFileName, sourceFileLine );
		System.out.println( sendToOut );
	}



	// M i s c
	// -------

	public static List<Object> getEventQueue()
	{
		List<Object> events = new ArrayList<Object>();

		try
		{
			// Walk the internal linked list of pending events using reflection.
			Object eventQueue = ReflectionUtil.getFieldValue( Toolkit.getDefaultToolkit().getSystemEventQueue(), "queues" );
			Object topOfQueue = ReflectionUtil.getFieldValue( ( (Object[])eventQueue )[1], "head" );

			while ( topOfQueue != null )
			{
				events.add( ReflectionUtil.getFieldValue( topOfQueue, "event" ) );
				topOfQueue = ReflectionUtil.getFieldValue( topOfQueue, "next" );
			}
		}
		catch ( Exception e )
		{
	    	e.printStackTrace();
	    }

		return events;
	}


	/**
	 * Sleep without having to write a try / catch around the call.  An interruption is ignored.
	 */
	public static void sleep( int sleepTime )
	{
		try
		{
			Thread.sleep( sleepTime );
		}
		catch ( InterruptedException e )
		{
			// Do nothing.
		}
	}


	public static void printProperties()
	{
		Properties properties = System.getProperties();

		for ( Iterator<Object> iterator = properties.keySet().iterator(); iterator.hasNext(); )
		{
			String key = (String)iterator.next();
			Object value = properties.get( key );
			System.out.println( key + ": " + value );
		}
	}


	/*  O p e n   f i l e s   a n d   d i r e c t o r i e s   */

	public static void openFile( String fileName )
	{
		String[] commandToCallStr;

		switch ( getOSType() )
		{
			case WINDOWS:
				commandToCallStr = new String[] { "cmd.exe", "/c", "start", "\"\"", "\"" + fileName + "\"" };  // The empty quotes are the window title, so the quoted file name isn't taken as the title.
				break;

			case LINUX:
				commandToCallStr = new String[] { "xdg-open", fileName };
				break;

			case MAC:
				commandToCallStr = new String[] { "open", fileName };
				break;

			default:
				throw new RuntimeException( "Unknown OS type: " + getOSType() );
		}

		try
		{
			Runtime.getRuntime().exec( commandToCallStr );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}


	public static void openDirectory( String directoryName )
	{
		String explorerProgramName = "C:\\WINDOWS\\explorer.exe";
		directoryName = FileUtil.calculateAbsolutePath( directoryName );

		if ( Util.isWindowsOS() && FileUtil.exists( explorerProgramName ) )
		{
			// You can't get a small explorer window, also referred to as a tree view, when you double click on an directory on the Desktop.
			// The command: C:\WINDOWS\explorer.exe /n,/e,"C:\Program Files (x86)\" is a work around but it is not intuitive.
			ProcessUtil.startCommand( explorerProgramName, "/n,/e,", "\"" + FileUtil.calculatePath( directoryName ) + "\"" );
		}
		else
		{
			Desktop desktop;

			try
			{
				desktop = Desktop.getDesktop();

				// desktop.open() kicks off a process that will show the directory contents in a file explorer window.
				if ( directoryName.endsWith( File.separator ) == false && FileUtil.exists( directoryName ) == true )
				{
					directoryName = directoryName + File.separator;
				}

				directoryName = FileUtil.calculatePath( directoryName );

				if ( directoryName == null || directoryName.length() == 0 )
				{
					directoryName = ".";
				}

				desktop.open( new File( directoryName ) );
			}
			catch ( IOException e )
			{
				throw new RuntimeException( e );
			}
		}
	}


	public static void openContainedDirectoryAndSelectFile( String fullFileName )
	{
		String explorerProgramName = "C:\\WINDOWS\\explorer.exe";
		fullFileName = FileUtil.calculateAbsoluteFileName( fullFileName );

		if ( isWindowsOS() && FileUtil.exists( explorerProgramName ) && FileUtil.exists( fullFileName ) )
		{
			// Note: Only one explorer window will show a given path at a time.  The others will be merged together.
			fullFileName = fullFileName.replace( '/', '\\' );
			ProcessUtil.startCommand( explorerProgramName, "/n,/e,/select,", "\"" + fullFileName + "\"" );
		}
		else
		{
			String nautilusProgramName = "/usr/bin/nautilus";

			if ( isLinuxOS() && FileUtil.exists( nautilusProgramName ) && FileUtil.exists( fullFileName ) )
			{
				// Note: Only one file manager window started with nautilus will show a given path at a time.  The others will be merged together.
				ProcessUtil.startCommand( nautilusProgramName, "--new-window", "--select", fullFileName );
			}
			else
			{
				// Only the directory that contains the file is opened; the file itself isn't selected.
				String path = FileUtil.calculatePath( fullFileName );
				openDirectory( path );
			}
		}
	}


	// L e g a c y   i n p u t
	// -----------------------

	/**
	 * This is used when need the user to choose a number from the command line.
	 * <p>
	 * In general, use norvinia.ui.Dialog.showInputDialog() instead of this routine.
	 */
	@SuppressWarnings("boxing")
	public static int readNumberFromStdIn( String instructions )
	{
		System.out.print( instructions );
		String buffer = "";

		try
		{
			while ( true )
			{
				int value = System.in.read();

				if ( value == -1 )
				{
					throw new RuntimeException( "End of standard input reached before a number was entered" );
				}

				if ( value == 13 )
				{
					continue;  // Ignore carriage returns retured by Windows cmd.
				}

				if ( value != 10 )  // 10 is line feed.  Read the input until a new line is reached.
				{
					buffer = buffer + (char)value;
				}
				else
				{
					if ( StringUtil.isStringAnInt( buffer ) )  // The user entered the correct kind of data so return it.
					{
						return StringUtil.stringToInt( buffer );
					}

					System.out.println( "\"" + buffer + "\" is not a number" );
					System.out.print( instructions );
					buffer = "";
				}
			}
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	/**
	 * Read one line from the command line.  Returns null if the end of the input is reached before anything is read.
	 * <p>
	 * In general, use norvinia.ui.Dialog.showInputDialog() instead of this routine.
	 */
	public static String readLineFromStdIn()
	{
		String buffer = "";

		try
		{
			boolean windowsOS = isWindowsOS();
			while ( true )
			{
				int charCode = System.in.read();

				if ( charCode == -1 )
				{
					if ( buffer.length() == 0 )
					{
						return null;
					}

					return buffer;
				}

				if ( windowsOS )  // The user might enter 13, 10 or simply 10.  Stop at either 10 or 13+10.
				{
					if ( charCode == 10 )
					{
						return buffer;
					}

					if ( charCode == 13 )
					{
						continue;  // Ignore carriage returns retured by Windows cmd.
					}

					buffer = buffer + (char)charCode;
				}
				else
				{
					if ( charCode == 10 )  // 10 is line feed.  Read the input until a new line is reached.
					{
						return buffer;
					}

					buffer = buffer + (char)charCode;
				}
			}
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}




	//  O S   A n d   J a v a   v e r s i o n   n u m b e r
	//  ------------------------------------------------------------------------------

	public static final String  JAVA_VERSION                           = System.getProperty( "java.version" );
	public static final int     JAVA_MODULE_SYSTEM_VERSION             = 9;
	public static final int     JAVA_MODULE_SYSTEM_STRICT_VERSION      = 16;
	public static final int     JAVA_MODULE_SYSTEM_VERY_STRICT_VERSION = 17;

	public static final String  OS_NAME                                = System.getProperty( "os.name" );




	/*  W i n d o w s   T y p e  */

	public enum WindowsType { WINDOWS_XP, WINDOWS_10 };


	public static WindowsType getWindowsType()
	{
		if ( isWindowsOS() == false )
		{
			throw new RuntimeException( "!isWindowsOS()" );
		}

		if ( isWindowsXp() == true )
		{
			return WindowsType.WINDOWS_XP;
		}

		if ( isWindows10() == true )
		{
			return WindowsType.WINDOWS_10;
		}

		throw new RuntimeException( "Unknown Windows type: " + OS_NAME );
	}


	public static boolean isWindowsXp()
	{
		if ( OS_NAME.startsWith( "Windows XP" ) == true )
		{
			return true;
		}
		return false;
	}


	public static boolean isWindows10()
	{
		if ( OS_NAME.startsWith( "Windows 10" ) == true )
		{
			return true;
		}
		return false;
	}




	/*  O S   T y p e  */

	public enum OsType { WINDOWS, LINUX, MAC } ;


	public static OsType getOSType()
	{
		if ( isWindowsOS() )
		{
			return OsType.WINDOWS;
		}

		if ( isLinuxOS() )
		{
			return OsType.LINUX;
		}

		if ( isMacOS() )
		{
			return OsType.MAC;
		}

		throw new RuntimeException( "Unknown OS type: " + OS_NAME );
	}


	public static boolean isWindowsOS()
	{
		return OS_NAME.startsWith( "Windows" );
	}


	public static boolean isLinuxOS()
	{
		return OS_NAME.startsWith( "Linux" );
	}


	public static boolean isMacOS()
	{
		return OS_NAME.startsWith( "Mac" );
	}


	public static boolean isJava_1_4()
	{
		if ( System.getProperty( "java.version" ).startsWith( "1.4" ) )
		{
			return true;
		}

		return false;
	}


	public static float getJavaVersion()
	{
		// Returns something like 1.8.
		int index = JAVA_VERSION.indexOf( '.' );
		String string;

		if ( index != -1 )
		{
			int index2 = JAVA_VERSION.indexOf( '.', index + 1 );
			if ( index2 != -1 )
			{
				// Something like "1.7.0" becomes "1.7".
				string = JAVA_VERSION.substring( 0, index2 );
			}
			else
			{
				// Only one dot.  Take the first three characters.
				string = JAVA_VERSION.substring( 0, 3 );
			}
		}
		else
		{
			// No dot, for example "17".  Take at most the first three characters.
			string = JAVA_VERSION.substring( 0, Math.min( 3, JAVA_VERSION.length() ) );
		}

		return Float.parseFloat( string );
	}


	public static boolean isJavaVersionAtLeast( float javaNumber )
	{
		return getJavaVersion() >= javaNumber;
	}
}
