package norvinia;

import norvinia.exception.ExceptionUtil;
import norvinia.exception.MyLog;
import norvinia.persistens.SettingsUtil;
import norvinia.ui.other.GUIUtil;

import java.io.File;

/**
 * Sets up a GUI program and keeps its name and version.
 */
public class ApplicationUtil {
    private static String applicationName;
    private static String applicationVersion;

    /**
     * Installs the exception handler that shows and logs uncaught exceptions, names the crash
     * log, sets the application name on Linux and hands the settings class on to SettingsUtil.
     */
    public static void initGuiApplication(String name, String version, int build, Class<?> settingsClass) {
        applicationName = name;
        applicationVersion = version;
        ExceptionUtil.installStandardGuiExceptionHandler();
        MyLog.logFileName = System.getProperty("user.home") + File.separator + "Crash log for " + name + ".txt";
        GUIUtil.setLinuxApplicationName(name);
        SettingsUtil.init(name, settingsClass);
    }

    public static String getApplicationName() {
        return applicationName;
    }

    public static String getApplicationVersion() {
        return applicationVersion;
    }

    public static String getDefaultApplicationFrameTitle() {
        return applicationName + " " + applicationVersion;
    }
}
