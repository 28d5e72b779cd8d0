/*
 * Gathers the shared names for desktop packaging: configuration property keys and many of their
 * defaults, plus file names, extensions and text encodings for Windows, Linux and Mac launchers,
 * installers and uninstallers. Many names are built from the extension and postfix constants, so
 * changing one of those changes every name built from it. The class also has three static helpers.
 * createEnvironmentVariablesArray copies the current environment, adds two no-pause variables and
 * flattens the result into name=value strings. The two escape methods backslash-escape spaces and
 * parentheses in file names. Every field is static final, so the class holds no mutable state.
 */
package abt.packaging.desktop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PackageDesktopConstants
{
 // application type enum
 public static enum ApplicationType { GUI, TUI, BOTH }
 
	/* configuration */
 public static final String PROPERTY_RESOURCE_FILE = "Package.Desktop.ResourceFile";
 public static final String PROPERTY_RESOURCE_PATH = "Package.Desktop.ResourcePath";
 public static final String PROPERTY_DEPLOY_PACKED = "Package.Desktop.Deploy.Packed";
 public static final String PROPERTY_DEPLOY_UNPACKED = "Package.Desktop.Deploy.Unpacked";
 public static final String PROPERTY_DEPLOY_PREFIX_UNPACKED = "Package.Desktop.Deploy.Prefix.Unpacked";
 public static final String PROPERTY_DEPLOY_INSTALLER = "Package.Desktop.Deploy.Installer";
 public static final String PROPERTY_DEPLOY_NEWEST_INSTALLER = "Package.Desktop.Deploy.Newest.Installer";
 public static final String PROPERTY_DEPLOY_UNPACKED_ECHO = "Package.Desktop.Deploy.Unpacked.Echo";
 public static final boolean DEFAULT_DEPLOY_UNPACKED_ECHO = false;
 public static final String PROPERTY_ZIP_CONTENT_OUTPUT_PATH = "Package.Desktop.ZipContentOutputPath";
	public static final String PROPERTY_ZIP_FILE_NAME = "Package.Desktop.ZipFileName";
	public static final String PROPERTY_JARS_PATH = "Package.Desktop.JarsPath";
 /**
  * Ends in File.separator, so a file name can be appended straight onto it. The value depends on
  * the running platform, for example "Jars/" on Linux and "Jars\" on Windows; DEFAULT_SOURCES_PATH
  * works the same way.
  */
 public static final String DEFAULT_JARS_PATH = "Jars" + File.separator;
	public static final String PROPERTY_SOURCES_PATH = "Package.Desktop.SourcesPath";
 public static final String DEFAULT_SOURCES_PATH = "Sources" + File.separator;
	public static final String PROPERTY_INCLUDE_SOURCE = "Package.Desktop.IncludeSource";
 public static final boolean DEFAULT_INCLUDE_SOURCE = false;
	public static final String PROPERTY_INCLUDE_CONFIGURATION_BACKUP_FILE = "Package.Desktop.IncludeConfigurationBackupFile";
 public static final boolean DEFAULT_INCLUDE_CONFIGURATION_BACKUP_FILE = false;
	/**
	 * These strings are separate from the ApplicationType enum. APPLICATION_TYPE_BOTH is "Both"
	 * while the enum constant is BOTH, so the two do not match under an exact, case-sensitive
	 * comparison.
	 */
	public static final String PROPERTY_APPLICATION_TYPE = "Package.Desktop.ApplicationType";
	public static final String APPLICATION_TYPE_GUI = "GUI";
	public static final String APPLICATION_TYPE_TUI = "TUI";
	public static final String APPLICATION_TYPE_BOTH = "Both";
 public static final String DEFAULT_APPLICATION_TYPE = APPLICATION_TYPE_BOTH;
	public static final String PROPERTY_LINUX_ADD_ABT_UPDATE_CHECKER_WAIT_FOR_UPGRADE = "Package.Desktop.Linux.AddAbtUpdateCheckerWaitForUpgrade";
	public static final boolean DEFAULT_LINUX_ADD_ABT_UPDATE_CHECKER_WAIT_FOR_UPGRADE = true;
 public static final String PROPERTY_BUILD_INSTALLER = "Package.Desktop.BuildInstaller";
 public static final boolean DEFAULT_BUILD_INSTALLER = true;
 public static final String PROPERTY_LAUNCH_AFTER_INSTALL = "Package.Desktop.LaunchAfterInstall";
 public static final boolean DEFAULT_LAUNCH_AFTER_INSTALL = true;
	public static final String PROPERTY_HEAP_SIZE = "Package.Desktop.HeapSize";
	/**
	 * Long.MIN_VALUE serves as a "not set" marker, a negative value that no real heap size can
	 * take. DEFAULT_HEAP_SIZE equals this marker, so by default no heap size is set.
	 */
	public static final long HEAP_SIZE_NOT_SET = Long.MIN_VALUE;
	public static final long DEFAULT_HEAP_SIZE = HEAP_SIZE_NOT_SET;
	public static final String PROPERTY_GENERATE_LAUNCH_ECHOS = "Package.Desktop.GenerateLaunchEchos";
	public static final boolean DEFAULT_GENERATE_LAUNCH_ECHOS = true;
	public static final String PROPERTY_WINDOWS_GENERATE_INSTALLATION_VARIABLES_ECHOS = "Package.Desktop.Windows.GenerateInstallationVariablesEchos";
	public static final boolean DEFAULT_WINDOWS_GENERATE_INSTALLATION_VARIABLES_ECHOS = false;
	/**
	 * Unlike most keys nearby, this key and PROPERTY_ADD_OPENS have no DEFAULT_ companion here.
	 */
	public static final String PROPERTY_VALID_DELETE_EXTENSION = "Package.Desktop.ValidDeleteExtension";
 public static final String PROPERTY_ADD_OPENS = "Package.Desktop.AddOpens";
	
	/* generic */
 public static final String PROPERTY_APPLICATION_START_PATH_SYSTEM_PROPERTY = "Package.Desktop.ApplicationStartPathSystemProperty";
 public static final String PROPERTY_USER_HOME_SYSTEM_PROPERTY = "Package.Desktop.UserHomeSystemProperty";
 public static final String PROPERTY_SETTINGS_FILE_NAME_SYSTEM_PROPERTY = "Package.Desktop.SettingsFileNameSystemProperty";
 public static final String PROPERTY_SETTINGS_FILE_NAME_POSTFIX = "Package.Desktop.SettingsFileNamePostfix";
 /**
  * The Windows default is a whole file-name postfix, while the Linux and Mac defaults below are
  * only an extension.
  */
 public static final String DEFAULT_SETTINGS_FILE_NAME_POSTFIX_ON_WINDOWS = "Settings.xml";
 public static final String DEFAULT_SETTINGS_FILE_NAME_EXTENSION_ON_LINUX = ".xml";
 public static final String DEFAULT_SETTINGS_FILE_NAME_EXTENSION_ON_MAC = ".xml";
 public static final String PROPERTY_USER_DATA_PATH_SYSTEM_PROPERTY = "Package.Desktop.UserDataPathSystemProperty";
 public static final String PROPERTY_USER_DATA_PATH_POSTFIX = "Package.Desktop.UserDataPathPostfix";
 public static final String PROPERTY_LINUX_CREATE_SYMLINK = "Package.Desktop.Linux.CreateSymlink";
	public static final boolean DEFAULT_LINUX_CREATE_SYMLINK = true;
 public static final String PROPERTY_WINDOWS_ICON = "Package.Desktop.Windows.Icon";
 public static final String PROPERTY_LINUX_ICON = "Package.Desktop.Linux.Icon";
 public static final String PROPERTY_LINUX_CATEGORIES = "Package.Desktop.Linux.Categories";
 public static final String PROPERTY_LINUX_MIME_TYPE = "Package.Desktop.Linux.MimeType";
 public static final String PROPERTY_MAC_ICON = "Package.Desktop.Mac.Icon";
 public static final String PROPERTY_INSTALLER_CONTENT_OUTPUT_PATH = "Package.Desktop.InstallerContentOutputPath";
 public static final String PROPERTY_INSTALLER_JAR_FILE_NAME = "Package.Desktop.InstallerJarFileName";
 public static final String PROPERTY_COMPILED_INSTALLER_PATH = "Package.Desktop.CompiledInstallerPath";
 
	public static final String PROPERTY_DO_NOTIFY_SEND_IF_LAUNCH_FAILS_ON_WINDOWS = "Package.Desktop.DoNotifySendIfLaunchFailsOnWindows";
 public static final boolean DEFAULT_DO_NOTIFY_SEND_IF_LAUNCH_FAILS_ON_WINDOWS = true;
 public static final String PROPERTY_DO_NOTIFY_SEND_IF_LAUNCH_FAILS_ON_LINUX = "Package.Desktop.DoNotifySendIfLaunchFailsOnLinux";
 public static final boolean DEFAULT_DO_NOTIFY_SEND_IF_LAUNCH_FAILS_ON_LINUX = true;
	
 public static final String PROPERTY_WINDOWS_ADD_FILE_ASSOCIATION = "Package.Desktop.Windows.AddFileAssociation";
 public static final String PROPERTY_WINDOWS_ADD_PATH_HACK_FILE = "Package.Desktop.Windows.AddPathHackFile";
 public static final boolean DEFAULT_WINDOWS_ADD_PATH_HACK_FILE = false;
 
 public static final String PROPERTY_LINUX_USE_EXIT_WITH_PAUSE = "Package.Desktop.Linux.UseExitWithPause";
 public static final boolean DEFAULT_LINUX_USE_EXIT_WITH_PAUSE = true;
 public static final String PROPERTY_LINUX_USE_NO_PAUSE_PARAMETERS = "Package.Desktop.Linux.UseNoPauseParameters";
 public static final boolean DEFAULT_LINUX_USE_NO_PAUSE_PARAMETERS = false;
 public static final String PROPERTY_LINUX_ADD_ACTIONS = "Package.Desktop.Linux.AddActions";
 public static final boolean DEFAULT_LINUX_ADD_ACTIONS = true;
 public static final String PROPERTY_LINUX_MIME_TYPES_FILES = "Package.Desktop.Linux.MimeTypesFiles";
 public static final String PROPERTY_LINUX_MIME_TYPE_ICON_FILES = "Package.Desktop.Linux.MimeTypeIconFiles";
 
 public static final String DEPENDENCY_TYPE_PACKAGE_DESKTOP = "Package.Desktop";
 
	/**
	 * The leading space lets this be appended straight after another name;
	 * WINDOWS_WITH_CONSOLE_LINK_FILE_NAME_POSTFIX, for example, becomes " with console.lnk".
	 */
	public static final String WITH_CONSOLE = " with console";
	
	/**
	 * createEnvironmentVariablesArray sets both of these names to NO_PAUSE_PARAMETER_VALUE, which
	 * is "TRUE".
	 */
	public static final String NO_PAUSE_PARAMETER_NAME = "NO_PAUSE";
	public static final String NO_ERROR_PAUSE_PARAMETER_NAME = "NO_ERROR_PAUSE";
	public static final String NO_PAUSE_PARAMETER_VALUE = "TRUE";
	
	public static final String GENERATED_FILE_DO_NOT_MODIFY_MESSAGE = "GENERATED FILE!! DO NOT MODIFY!!!!";
	
 /* *************************************************** environment */
 
	public static final boolean WINDOWS_ECHO = false;
	
	/* *************************************************** Windows */
 
	public static final String WINDOWS_BATCH_FILE_CHCP_PARAMETER = "1252";
  /**
   * Each encoding name is "cp" followed by the chcp parameter. The batch, link and VB script
   * encodings therefore all follow WINDOWS_BATCH_FILE_CHCP_PARAMETER and change together if it
   * changes.
   */
  public static final String WINDOWS_BATCH_FILE_ENCODING = "cp" + PackageDesktopConstants.WINDOWS_BATCH_FILE_CHCP_PARAMETER;
	public static final String WINDOWS_LINK_FILE_ENCODING = "cp" + PackageDesktopConstants.WINDOWS_BATCH_FILE_CHCP_PARAMETER;
	
	public static final String WINDOWS_BATCH_FILE_EXTENSION = ".bat";
	public static final String WINDOWS_VB_SCRIPT_FILE_EXTENSION = ".vbs";
	public static final String WINDOWS_VB_SCRIPT_FILE_ENCODING = "cp" + PackageDesktopConstants.WINDOWS_BATCH_FILE_CHCP_PARAMETER;
	public static final String WINDOWS_LINK_FILE_EXTENSION = ".lnk";
	public static final String WINDOWS_WITH_CONSOLE_LINK_FILE_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.WINDOWS_LINK_FILE_EXTENSION;
	public static final String WINDOWS_UNINSTALL_LINK_FILE_NAME_PREFIX = "Uninstall ";
	public static final String WINDOWS_F_FILE_NAME = "f.txt";
 /**
  * This resolves to "Elevate privileges.bat", and WINDOWS_NOTIFY_FILE_NAME to "Windows
  * notify.bat".
  */
 public static final String WINDOWS_ELEVATE_PRIVILEGES_FILE_NAME = "Elevate privileges" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String WINDOWS_NOTIFY_FILE_NAME = "Windows notify" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	
	/**
	 * Returns the environment as "name=value" strings, the envp form that Runtime.exec accepts.
	 * System.getenv() returns an unmodifiable map, so it is copied into a HashMap first; calling
	 * put on it directly would throw UnsupportedOperationException. The copy also leaves the
	 * process's own environment untouched, and entries come out in HashMap iteration order, which
	 * is unspecified.
	 */
	public static String[] createEnvironmentVariablesArray()
	{
		// create map of environment variables
		final Map<String, String> environmentVariables = new HashMap<>( System.getenv() ); 
		
		// add variables to suppress system pause-operations
		environmentVariables.put( PackageDesktopConstants.NO_PAUSE_PARAMETER_NAME, PackageDesktopConstants.NO_PAUSE_PARAMETER_VALUE );
		// put replaces any value the environment already had for these names, so each appears once
		// and always reads TRUE. The array is sized after these puts, so it has exactly one slot
		// per variable.
		environmentVariables.put( PackageDesktopConstants.NO_ERROR_PAUSE_PARAMETER_NAME, PackageDesktopConstants.NO_PAUSE_PARAMETER_VALUE );
		
		// create output array
		final String[] environmentVariablesArray = new String[ environmentVariables.size() ];
		int index = 0;
		
		// add all variables to array
		for ( final String name : environmentVariables.keySet() )
		{
			final String value = environmentVariables.get( name );
			// For example, the entry added above becomes "NO_PAUSE=TRUE". index ends equal to the
			// array length because the loop visits each key exactly once.
			environmentVariablesArray[ index++ ] = name + "=" + value;
		}
		
		// return array
		return environmentVariablesArray;
	}
	
	/**
	 * A relative path with a platform separator, for example "Installation files\Windows
	 * notify.bat" on Windows.
	 */
	public static final String FULL_WINDOWS_NOTIFY_FILE_NAME_IN_ABT = "Installation files" + File.separator + PackageDesktopConstants.WINDOWS_NOTIFY_FILE_NAME;
 public static final String CREATE_WINDOWS_XP_SHORTCUT_FILE_NAME = "CreateWindowsXPShortcut" + PackageDesktopConstants.WINDOWS_VB_SCRIPT_FILE_EXTENSION;
 public static final String CREATE_WINDOWS_7_AND_10_SHORTCUT_FILE_NAME = "CreateWindows7And10Shortcut" + PackageDesktopConstants.WINDOWS_VB_SCRIPT_FILE_EXTENSION;
	public static final String WINDOWS_NO_ELEVATE_PRIVILEGES_VALUE = "NO_ELEVATE_PRIVILEGES";
	
	/* *************************************************** Linux */
	
	public static final String LINUX_INSTALLATION_HOME = "/opt/";
	
	public static final String LINUX_SCRIPT_FILE_EXTENSION = ".sh";
 public static final String LINUX_SCRIPT_FILE_ENCODING = "UTF-8";
 public static final String LINUX_UNINSTALL_DESKTOP_FILE_NAME_POSTFIX = " uninstall";
	public static final String LINUX_UNINSTALL_DESKTOP_DISPLAY_NAME_POSTFIX = " uninstall";
	/**
	 * This absolute directory keeps its trailing slash, so a desktop file name can be appended
	 * directly.
	 */
	public static final String LINUX_ALL_USERS_DESKTOP_PATH = "/usr/share/applications/";
	public static final String LINUX_DESKTOP_FILE_EXTENSION = ".desktop";
	/**
	 * This resolves to " with console.desktop"; the display-name postfix below is just " with
	 * console", with no extension.
	 */
	public static final String LINUX_DESKTOP_WITH_CONSOLE_FILE_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.LINUX_DESKTOP_FILE_EXTENSION;
	public static final String LINUX_DESKTOP_WITH_CONSOLE_DISPLAY_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE;
	
	/* *************************************************** Mac */
	
	public static final String MAC_INFO_PLIST_FILE_NAME = "Info.plist";
 public static final String MAC_INFO_PLIST_FILE_ENCODING = "UTF-8";
	public static final String MAC_SCRIPT_FILE_EXTENSION = "";
	public static final String MAC_SCRIPT_FILE_ENCODING = "UTF-8";
	public static final String MAC_APP_FILE_LAUNCHER_FILE_NAME = "Mac launcher";
	public static final String MAC_APP_FILE_LAUNCHER_FILE_ENCODING = "UTF-8";
 
	/**
	 * Escapes characters for shell use: each space becomes backslash-space and each parenthesis
	 * gets a backslash before it, so "My App (1).sh" becomes "My\ App\ \(1\).sh". The backslashes
	 * it inserts are not matched by later replacements, so the order of the three calls does not
	 * change the result. Other characters, including existing backslashes, pass through unchanged,
	 * and a null fileName throws NullPointerException.
	 */
	public static String escapeLinuxFileName( final String fileName )
	{
		return fileName.replace( " ", "\\ " ).replace( "(", "\\(" ).replace( ")", "\\)" );
	}
 
	/**
	 * Uses the same three replacements as escapeLinuxFileName; the two methods have to be edited
	 * separately to stay in step.
	 */
	public static String escapeMacFileName( final String fileName )
	{
		return fileName.replace( " ", "\\ " ).replace( "(", "\\(" ).replace( ")", "\\)" );
	}
 
	/* *************************************************** extra launchers */
	
	public static final String BIN_PATH_FOR_EXTRA_LAUNCHERS = "Bin";
	
	/**
	 * These suffixes start with a space so they can follow another name, for example name + " for
	 * Windows.bat" or name + " for Linux.sh". The Mac variant has no extension.
	 */
	public static final String WINDOWS_LAUNCHER_BATCH_FILE_NAME = " for Windows" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String LINUX_LAUNCHER_SCRIPT_FILE_NAME = " for Linux" + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String MAC_LAUNCHER_SCRIPT_FILE_NAME = " for Mac";
	/**
	 * This resolves to " for Windows with console.bat"; the Linux one is " for Linux with
	 * console.sh" and the Mac one " for Mac with console".
	 */
	public static final String WINDOWS_LAUNCHER_WITH_CONSOLE_BATCH_FILE_NAME = " for Windows" + PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String LINUX_LAUNCHER_WITH_CONSOLE_SCRIPT_FILE_NAME = " for Linux" + PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String MAC_LAUNCHER_WITH_CONSOLE_SCRIPT_FILE_NAME = " for Mac" + PackageDesktopConstants.WITH_CONSOLE;
	/**
	 * Unlike the other launcher suffixes, this one ends in the VB script extension ".vbs", not
	 * ".bat".
	 */
	public static final String WINDOWS_WITHOUT_COMMAND_PROMPT_WINDOW_FILE_NAME_POSTFIX = " for Windows without command prompt window" + PackageDesktopConstants.WINDOWS_VB_SCRIPT_FILE_EXTENSION;
	
	/**
	 * Installed launcher postfixes drop the " for <platform>" part and keep only " with console"
	 * plus the platform's script extension.
	 */
	public static final String INSTALLED_WINDOWS_LAUNCHER_WITH_CONSOLE_BATCH_FILE_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String INSTALLED_LINUX_LAUNCHER_WITH_CONSOLE_SCRIPT_FILE_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String INSTALLED_MAC_LAUNCHER_WITH_CONSOLE_SCRIPT_FILE_NAME_POSTFIX = PackageDesktopConstants.WITH_CONSOLE;
	
 /* *************************************************** installation */
	
	public static final String INSTALLATION_FILES_PATH = "Installation" + File.separator;

	/**
	 * Only the Windows and Linux names carry an extension; the Mac installer and uninstaller names
	 * have none appended.
	 */
	public static final String WINDOWS_INSTALLER_FILE_NAME = "Install on Windows" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String LINUX_INSTALLER_FILE_NAME = "Install on Linux" + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String MAC_INSTALLER_FILE_NAME = "Install on Mac";
  
	public static final String WINDOWS_UNINSTALLER_FILE_NAME = "Uninstall on Windows" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String LINUX_UNINSTALLER_FILE_NAME = "Uninstall on Linux" + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String MAC_UNINSTALLER_FILE_NAME = "Uninstall on Mac";
  
	/**
	 * Installed uninstallers drop the " on <platform>" part, so "Uninstall on Windows.bat" becomes
	 * "Uninstall.bat" and "Uninstall on Linux.sh" becomes "Uninstall.sh".
	 */
	public static final String INSTALLED_WINDOWS_UNINSTALLER_FILE_NAME = "Uninstall" + PackageDesktopConstants.WINDOWS_BATCH_FILE_EXTENSION;
	public static final String INSTALLED_LINUX_UNINSTALLER_FILE_NAME = "Uninstall" + PackageDesktopConstants.LINUX_SCRIPT_FILE_EXTENSION;
	public static final String INSTALLED_MAC_UNINSTALLER_FILE_NAME = "Uninstall";
}
