/*
 * Holds the settings for one installer as public fields, which callers fill in and then complete
 * by calling setDefaults. That method checks type, derives each still-unset text, path and file
 * name from moduleName, version, the installation path and the current OS type, and finally
 * rejects a copyPath on non-copy types. Fields are read directly afterwards, and toString shows
 * only the module name.
 */
package elmevex;

import abt.packaging.desktop.PackageDesktopConstants;

import norvinia.FileUtil;
import norvinia.StringUtil;
import norvinia.Util;

import java.io.File;

public class InstallationData {

    /**
     * Only COPY_FILE is tested by setDefaults: it keeps moduleName's own case in the default
     * archive name and may carry a copyPath.
     */
    public static enum Type {
        COPY_FILE,
        RESOURCE
    }
    public Type type; // [Required].

    public String fileName;
    public String copyPath;
    public String resourceName;

    public String title;
    public String header;
    public String description;

    public boolean launchAfterInstall = true;
    public String compiledBy;

    /**
     * Used to build the default title, header, description, paths and file
     * names.
     * <p>
     * [Required].
     */
    public String moduleName;

    /**
     * [Optional].
     */
    public String version;

    public PackageDesktopConstants.ApplicationType applicationType;

    /**
     * [Optional]. Defaults to {@link FileUtil#getInstallationPath()} followed
     * by the module name and a file separator.
     */
    public String installationPath;

    /**
     * [Optional]. A given value is taken relative to the installation path.
     * If null, it is built from the installation path,
     * {@link PackageDesktopConstants#DEFAULT_JARS_PATH} and either
     * mainJarFileNamePrefix or the lower-case module name.
     */
    public String mainJarFileNameWithPathPrefix;

    /**
     * Used only when mainJarFileNameWithPathPrefix is null; it is appended right after
     * DEFAULT_JARS_PATH with a dash, and no separator is added, unlike the module-name fallback.
     */
    public String mainJarFileNamePrefix;

    public String launcherFileName;

    public String launcherWithConsoleFileName;

    /**
     * Call after type and moduleName are set: a null type throws at once, and a null moduleName
     * either appears as the text "null" or fails at toLowerCase.
     */
    public void setDefaults() {
        if (type == null) {
            throw new RuntimeException("type == null");
        }
        if (title == null || title.length() == 0) {
            title = "Installer for " + moduleName;
        }
        if (header == null || header.length() == 0) {
            header = "Install " + moduleName;
        }
        if (description == null || description.length() == 0) {
            description = "Install " + moduleName +
                (version != null && version.length() > 0 ? " version " + version : "") +
                " on this machine";
        }
        // Resolved before the jar prefix and both launchers, which all start with it; the default
        // ends with a separator so names append directly.
        if (installationPath == null) {
            installationPath = FileUtil.getInstallationPath() + moduleName + File.separator;
        }
        if (mainJarFileNameWithPathPrefix == null) {
            String s;
            // Example: moduleName "My App" gives separator + "my-app-", so the result is
            // installationPath + DEFAULT_JARS_PATH + that.
            if (mainJarFileNamePrefix == null) {
                s = File.separator +
                    moduleName.replace(" ", "-").toLowerCase() + "-";
            } else {
                s = mainJarFileNamePrefix + "-";
            }
            mainJarFileNameWithPathPrefix = installationPath + PackageDesktopConstants.DEFAULT_JARS_PATH + s;
        } else {
            mainJarFileNameWithPathPrefix =
                installationPath + mainJarFileNameWithPathPrefix;
        }

        if (launcherFileName == null) {
            launcherFileName = installationPath + moduleName;
            // Windows gets .bat, Linux .sh and Mac no extension; any other OS type throws unless
            // both launcher names are preset.
            switch (Util.getOSType()) {
                case WINDOWS:
                    launcherFileName += ".bat";
                    break;
                case LINUX:
                    launcherFileName += ".sh";
                    break;
                case MAC:
                    launcherFileName += "";
                    break;
                default:
                    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
            }
        }
        if (launcherWithConsoleFileName == null) {
            launcherWithConsoleFileName = installationPath + moduleName + " with console";
            switch (Util.getOSType()) {
                case WINDOWS:
                    launcherWithConsoleFileName += ".bat";
                    break;
                case LINUX:
                    launcherWithConsoleFileName += ".sh";
                    break;
                case MAC:
                    launcherWithConsoleFileName += "";
                    break;
                default:
                    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
            }
        }

        if (fileName == null) {
            // Non-copy types lower-case moduleName and pass it through
            // StringUtil.firstCharUpperCase; COPY_FILE keeps it as given, so "My App" with version
            // "2" gives "My App-2.zip".
            if (type != Type.COPY_FILE) {
                fileName = StringUtil.firstCharUpperCase(moduleName.toLowerCase()) +
                    (version != null && version.length() > 0 ? "-" + version : "") +
                    ".zip";
            } else {
                fileName = moduleName +
                    (version != null && version.length() > 0 ? "-" + version : "") +
                    ".zip";
            }
        }
        // Checked last, after all defaults are already written, so a failure here leaves the
        // object partly filled.
        if (type != Type.COPY_FILE && copyPath != null) {
            throw new RuntimeException("type != Type.COPY_FILE && copyPath != null");
        }
    }

    @Override
    public String toString() {
        return moduleName;
    }
}
