package norvinia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// This class is to support using the current zip format.  It is not meant to support other encryption and compression algorithms.
//
// Implementation tips:
// Make sure the zip file can be opened successfully by Windows explorer
// Check that the zip file has entries.  An empty zip file can be created if you call ZipOutputStream.close() without writing any entries.
// Make sure folders can be used.  This means that a ZipEntry should have a "/" at the end of the file name.


/**
 * This class is to implement routines using the current zip format.  It is not meant to support other algorithms.
 */
public class ZipUtil
{
	public static final char ZIP_DIRECTORY_SEPARATOR = '/';



	/*  Z i p   f i l e s  */

	public static class ZipStep implements ZipStepInterface
	{
		private String  toPath;
		private boolean echo;

		//  C o n s t r u c t o r
		//  -----------------------

		public ZipStep( String toPath, boolean echo )
		{
			this.toPath = toPath;
			this.echo = echo;
		}


		@Override
		public void zippingZipFile( String zipFileName )
		{
			if ( echo == true )
			{
				System.out.println( "Creating zip: \"" + zipFileName + "\"" );
			}
		}


		@Override
		public String convertFileName( String fileName )
		{
			if ( fileName.startsWith( toPath ) == false )
			{
				throw new RuntimeException( "Internal error: \"" + fileName + "\" \"" + toPath + "\"" );
			}

			// Remove the path component of the file name.  For example, changing "C:\windows\edit.exe" to "windows\edit.exe".
			return fileName.substring( toPath.length() );
		}


		@Override
		public void zipFile( ZipEntry zipEntry, String entryFileName, String fileName, ZipOutputStream outputStream ) throws IOException
		{
			String path = fileName.toString();
			try ( FileInputStream inputStream = new FileInputStream( path ) )
			{
				if ( echo == true )
				{
					System.out.println( "  Adding: \"" + path + "\" as \"" + entryFileName + "\"" );
				}

				zipEntry.setTime( new File( path ).lastModified() );

				int length;
				byte[] buffer = new byte[1024];

				// Keep on looping until the end of file is reached.
				while ( ( length = inputStream.read( buffer ) ) > 0 )
				{
					outputStream.write( buffer, 0, length );
				}
			}
		}


		@Override
		public void zipDirectory( String shortFileName, String fileName, ZipOutputStream outputStream )
		{
			// The command line "unzip -l" says that a file name with a trailing "/" characters indicate a directory.
			// Nothing is really required to zip the file.
		}
	}


	/**
	 * Zip all contained files in a directory.
	 * <p>
	 * It is common to use an absolute path.
	 */
	public static boolean zipFiles( String toFileName, String zipDirectoryOrSubDirectory, boolean echo )
	{
		List<String> allFiles = FileUtil.findAllFilesInDirectory( zipDirectoryOrSubDirectory, true );
		return zipFiles( toFileName, allFiles, FileUtil.addDirectorySeparatorToPath( zipDirectoryOrSubDirectory ), echo );
	}


	/**
	 * Zip all contained files in a directory.
	 * <p>
	 * It is common to use an absolute path.
	 */
	public static boolean zipFiles( String toFileName, Collection< String > fileList, boolean echo )
	{
		return zipFiles( toFileName, fileList, "", echo );
	}


	/**
	 * Zip a specific list of files.  Only the included files will be zipped.
	 * <p>
	 * All files will begin with the path.
	 * <p>
	 * If no path is specified to remove, an empty path component can be passed in.
	 * <p>
	 * It is common to pass in an absolute path.
	 */
	public static boolean zipFiles( String toFileName, Collection< String > fileList, String pathToRemove, boolean echo )
	{
		return zipFiles( toFileName, fileList, new ZipStep( pathToRemove, echo ) );
	}


	/**
	 * Zip a number of files based on zipStep interface instance that is passed in.
	 * <p>
	 * Allows directories in a zip file.
	 * <p>
	 * Does not allow "..\\" in a file name or file names beginning with "\\" or "/".  These would be relatively controlled.
	 */
	public static boolean zipFiles( String toFileName, Collection< String > fileList, ZipStepInterface zipStep )
	{
		try
		{
			zipStep.zippingZipFile( toFileName );

			FileUtil.mkdirs( FileUtil.calculatePath( toFileName ) );
			try ( FileOutputStream fileOutputStream = new FileOutputStream( toFileName ) )
			{
				ZipOutputStream zipOutputStream = new ZipOutputStream( fileOutputStream );
				zipFiles( zipOutputStream, fileList, zipStep );

				zipOutputStream.closeEntry();
				zipOutputStream.finish();
			}

			return true;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	/**
	 * This is not generally a preferred way to zip a file.
	 */
	public static void zipFiles( ZipOutputStream outputStream, Collection< String > fileList, ZipStepInterface zipStep )
	throws IOException
	{
		for ( String fileName : fileList )
		{
			// Windows directory separators in entry names aren't understood by zip tools on other operating systems.
			// These don't work:
			//     zipOutputStream name: \tester\tester33.abc
			//     zipOutputStream name: tester\tester33.abc

			// This does work:
			//     zipOutputStream name: /tester/tester33.abc
			String shortFileName = zipStep.convertFileName( fileName ).replace( File.separatorChar, ZIP_DIRECTORY_SEPARATOR );

			// Make sure that parent directory references aren't being used.
			if ( shortFileName.contains( "..\\" ) == true ||
			     shortFileName.contains( "../" ) == true )
			{
				throw new RuntimeException( "shortFileName.contains(\"..\\\") || shortFileName.contains(\"..//\") " + shortFileName );
			}

			// Make sure only relative paths are being used.
			if ( shortFileName.startsWith( "\\" ) == true ||
			     shortFileName.startsWith( "/" ) == true )
			{
				throw new RuntimeException( "shortFileName.startsWith(\"\\\\\") || shortFileName.startsWith(\"/\")\") " + shortFileName );
			}

			ZipEntry zipEntry = new ZipEntry( shortFileName );
			outputStream.putNextEntry( zipEntry );

			if ( StringUtil.lastChar( shortFileName ) == ZIP_DIRECTORY_SEPARATOR ||
			     shortFileName.endsWith( File.separator ) == true )
			{
				zipStep.zipDirectory( shortFileName, fileName, outputStream );
			}
			else
			{
				zipStep.zipFile( zipEntry, shortFileName, fileName, outputStream );
			}

			outputStream.flush();  // Make sure the last bits of the file are saved.
			outputStream.closeEntry();
		}

		outputStream.flush();
	}




	/*  U n z i p   f i l e s  */

	public static ZipInputStream createZipInputStream( String fromFileName, String CharsetName )
	{
		Charset charset;

		if ( CharsetName != null )
		{
			// Examples of names are "UTF-8" or "GBK" and "ISO8859-1".
			charset = Charset.forName( CharsetName );
		}
		else
		{
			charset = null;
		}

		try
		{
			BufferedInputStream bufferedInputStream = new BufferedInputStream( new FileInputStream( fromFileName ) );
			ZipInputStream zipInputStream;

			if ( charset != null )
			{
				zipInputStream = new ZipInputStream( bufferedInputStream, charset );
			}
			else
			{
				// Use the default character set.
				zipInputStream = new ZipInputStream( bufferedInputStream );
			}

			return zipInputStream;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	public static class UnzipStep implements UnzipStepInterface
	{
		private String  toPath;
		private boolean echo;

		//  C o n s t r u c t o r
		//  -----------------------

		public UnzipStep( String toPath, boolean echo )
		{
			if ( toPath == null )
			{
				throw new IllegalArgumentException( "toPath is null" );
			}

			this.toPath = toPath;
			this.echo = echo;

			if ( this.toPath.length() > 0 &&
			     this.toPath.endsWith( "\\" ) == false &&
			     this.toPath.endsWith( "/" ) == false )
			{
				this.toPath += File.separator;
			}
		}


		@Override
		public void unzipZipFile( String fromFileName )
		{
			if ( echo == true )
			{
				System.out.println( "Unzipping zip: \"" + fromFileName + "\" to directory \"" + toPath  + "\"" );
			}
		}


		@Override
		public void unzipFile( String entryNewFileName, ZipEntry zipEntry, ZipInputStream zipInputStream ) throws IOException
		{
			if ( echo == true )
			{
				System.out.println( "  unzipping: " + entryNewFileName );
			}

			String fileName = toPath + entryNewFileName;

			// Make sure any necessary directories exist.
			// Note that the directories aren't being extracted as a group.
			// This will not make an empty directory.  Such a directory will never have anything in it.
			File file = new File( fileName );
			File dir = file.getParentFile();

			if ( dir != null )
			{
				FileUtil.mkdirs( dir );
			}

			byte[] bufferBytes = new byte[1024];

			try ( BufferedOutputStream outputStream = new BufferedOutputStream( new FileOutputStream( fileName ), bufferBytes.length ) )
			{
				int bytesRead;

				// Keep on looping until the end of file is reached.
				while ( ( bytesRead = zipInputStream.read( bufferBytes, 0, bufferBytes.length ) ) > 0 )
				{
					outputStream.write( bufferBytes, 0, bytesRead );
				}

				outputStream.flush();
			}
		}


		@Override
		public void unzipDirectory( String entryNewFileName, ZipEntry zipEntry ) throws IOException
		{
			if ( echo == true )
			{
				System.out.println( "  unzipping directory: " + zipEntry.getName() );
			}
		}
	}


	/**
	 * Unzip a zip file.  The path gets a trailing directory separator when it has none.
	 * <p>
	 * Allows directories in a zip file.
	 */
	public static boolean unzipZipFile( String unzipFileName, String toPath, boolean echo )
	{
		try
		{
			unzipZipFile( unzipFileName, new UnzipStep( toPath, echo ) );
			return true;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	/**
	 * Unzip a number of files based on unzipStep interface instance that is passed in.
	 * <p>
	 * Allows directories in a zip file.
	 * <p>
	 * Does not allow "..\\" in a file name or file names beginning with "\\" or "/".  These would be relatively controlled.
	 */
	public static void unzipZipFile( String fromFileName, UnzipStepInterface unzipStep )
	throws IOException
	{
		unzipZipFile( fromFileName, unzipStep, null );  // null means don't override the default character set.
	}


	/**
	 * This function is not called in very many locations.  Consider using
	 * <br />   a) unzipZipFile( String unzipFileName, String toPath, boolean echo ) or
	 * <br />   b) unzipZipFile( String unzipFileName, UnzipStepInterface unzipStep ).
	 */
	public static void unzipZipFile( String fromFileName, UnzipStepInterface unzipStep, String CharsetName )
	throws IOException
	{
		unzipStep.unzipZipFile( fromFileName );
		try ( ZipInputStream zipInputStream = createZipInputStream( fromFileName, CharsetName ) )
		{
			unzipFiles( zipInputStream, unzipStep );
		}
	}


	/**
	 * This function is not called in very many locations.  Consider using
	 * <br />   a) unzipZipFile( String unzipFileName, String toPath, boolean echo ) or
	 * <br />   b) unzipZipFile( String unzipFileName, UnzipStepInterface unzipStep ).
	 * <p>
	 * Only call this function if you pass in the zipInputStream parameter from UnzipStepInterface.unzipFile().
	 */
	public static void unzipFiles( ZipInputStream zipInputStream, UnzipStepInterface unzipStep )
	throws IOException
	{
		boolean foundZipEntry = false;
		ZipEntry zipEntry;

		// Keep on looping until the end of file is reached.
		while ( ( zipEntry = zipInputStream.getNextEntry() ) != null )
		{
			foundZipEntry = true;

			String entryNewFileName = zipEntry.getName();

			// The forward slash will always be used in a zip file.
			entryNewFileName = entryNewFileName.replace( '/', File.separatorChar );

			// Make sure that foreign directory abbreviations aren't being used or absolute paths.
			// This blocks the double dot anywhere and blocks a file starting with "\" or "/".
			// This also doesn't specifically block the letter drives like "c:".  Linux won't understand such a path.
			if ( entryNewFileName.contains( "..\\" ) == true ||
			     entryNewFileName.contains( "../" ) == true )
			{
				throw new RuntimeException( "fileName.contains(\"..\\\") || fileName.contains(\"..//\") " + entryNewFileName );
			}

			// Make sure only relative paths are being used.
			if ( entryNewFileName.startsWith( "\\" ) == true ||
			     entryNewFileName.startsWith( "/" ) == true )
			{
				throw new RuntimeException( "fileName.startsWith(\"\\\") || fileName.startsWith(\"/\") " + entryNewFileName );
			}

			// Look for folders.
			// The folder character is a forward slash because the current zip convention is being used.
			if ( StringUtil.lastChar( entryNewFileName ) == ZIP_DIRECTORY_SEPARATOR ||
			     entryNewFileName.endsWith( File.separator ) == true )
			{
				unzipStep.unzipDirectory( entryNewFileName, zipEntry );
			}
			else  // Unzip this regular file.
			{
				unzipStep.unzipFile( entryNewFileName, zipEntry, zipInputStream );
			}
		}

		if ( foundZipEntry == false )
		{
			throw new RuntimeException( "Zip file was empty or ZipUtil.unzipFiles() was called directly with the zipInputStream parameter from UnzipStepInterface.unzipFile()." );
		}
	}


	public static List<String> listFilesInZipFile( String fromFileName )
	{
		return listFilesInZipFile( fromFileName, null );  // null means don't override the default character set.
	}


	public static List<String> listFilesInZipFile( String fromFileName, String characterSet )
	{
		try ( ZipInputStream zipInputStream = createZipInputStream( fromFileName, characterSet ) )
		{
			return listFilesInZipFile( zipInputStream );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	/**
	 * List the regular files in a zip stream.  Directories are not listed.
	 */
	public static List<String> listFilesInZipFile( ZipInputStream zipInputStream )
	{
		List<String> result = new ArrayList<String>();

		try
		{
			ZipUtil.unzipFiles( zipInputStream,
				new UnzipStepInterface()
				{
					@Override
					public void unzipZipFile( String unzipFileName )
					{
						// Do nothing.
					}


					@Override
					public void unzipFile( String entryFileName, ZipEntry entry, ZipInputStream zipInputStream ) throws IOException
					{
						result.add( entryFileName );
					}


					@Override
					public void unzipDirectory( String fileName, ZipEntry zipEntry ) throws IOException
					{
						// Don't add the directory to the list.  However, the file names will all contains slashes.
						// Directories will be implied.
					}
				} );

			return result;
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}




	/*  D e l e t e   f i l e s   f r o m   z i p   f i l e s  */

	/**
	 * Delete a file from a zip file.  This doesn't alter the compression for the file remaining.
	 * <p>
	 * This does not detect directories.
	 */
	public static void deleteFileInZipFile( String zipFileName, final String deleteFileName )
	{
		try
		{
			final String tempZipFileName = zipFileName + "-temp.zip";

			FileOutputStream fos = new FileOutputStream( tempZipFileName );
			final ZipOutputStream zipOutputStream = new ZipOutputStream( fos );

			UnzipStepInterface unzipStep = new UnzipStepInterface()
			{
				@Override
				public void unzipZipFile( String zipFileName )
				{
					// Do nothing.
				}


				@Override
				public void unzipFile( String entryFileName, ZipEntry zipEntry, ZipInputStream zipInputStream ) throws IOException
				{
					if ( entryFileName.equals( deleteFileName ) == true )
					{
						System.out.println( "Deleting: " + entryFileName );
					}
					else
					{
						ZipEntry newZipEntry = new ZipEntry( entryFileName.replace( File.separatorChar, ZIP_DIRECTORY_SEPARATOR ) );
						zipOutputStream.putNextEntry( newZipEntry );

						newZipEntry.setTime( zipEntry.getTime() );

						int length;
						byte[] buffer = new byte[1024];

						// Keep on looping until the end of file is reached.
						while ( ( length = zipInputStream.read( buffer ) ) > 0 )
						{
							zipOutputStream.write( buffer, 0, length );
						}
					}
				}


				@Override
				public void unzipDirectory( String entryFileName, ZipEntry zipEntry ) throws IOException
				{
					// We are interested in deleting regular files, not directories
					// If you to delete entire directories then zipEntry.isDirectory() will have to be called.
				}
			};

			ZipUtil.unzipZipFile( zipFileName, unzipStep );


			zipOutputStream.closeEntry();
			zipOutputStream.finish();
			fos.close();

			FileUtil.delete( zipFileName );
			FileUtil.rename( tempZipFileName, zipFileName );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}




	/*  I n t e r f a c e s  */

	public interface ZipStepInterface
	{
		public void zippingZipFile( String fileName );
		public String convertFileName( String fileName );
		public void zipFile( ZipEntry zipEntry, String entryFileName, String fileName, ZipOutputStream outputStream ) throws IOException;
		public void zipDirectory( String shortFileName, String fileName, ZipOutputStream outputStream );
	}


	public interface UnzipStepInterface
	{
		public void unzipZipFile( String fromFileName );
		public void unzipFile( String entryNewFileName, ZipEntry entry, ZipInputStream zipInputStream ) throws IOException;
		public void unzipDirectory( String fileName, ZipEntry zipEntry ) throws IOException;
	}
}
