/*
 * Static file-system helpers: path and name arithmetic, OS-specific name checks, text and byte
 * reading and writing, copying, renaming, deleting and listing directory trees, permission and
 * free-space queries, and advisory lock files. The NoIO variants work on the string alone, while
 * the others consult java.io.File and may touch the disk. Failures are reported by throwing
 * RuntimeException, except in overloads with a throwOnFailure flag, which return false for the
 * expected failures instead. Long reads, copies, comparisons and listings take a ProgressState
 * from ProgressThreadData and dispose of it afterwards. Several probes (write access, case
 * sensitivity, file-system type) create and delete a uniquely named file through createTempFile.
 */
package norvinia;

import norvinia.progress.ProgressState;
import norvinia.progress.ProgressThreadData;
import norvinia.ui.other.GUIUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class FileUtil {

    /**
     * Names longer than this many characters are rejected by the Windows validity check and
     * trigger the length warning; a name of exactly 259 characters still passes.
     */
    public static final int MAXIMUM_WINDOWS_FILE_NAME_LENGTH = 259;

    /**
     * Last-resort temp directories used by getTempPath when none of the TEMP, TMPDIR or P_tmpdir
     * environment variables is set.
     */
    public static final String WINDOWS_TEMP_PATH = "C:\\temp\\";
    public static final String LINUX_TEMP_PATH = "/tmp/";
    public static final String MAC_TEMP_PATH = "/tmp/";

    /**
     * Shared mutable switch read by readFile, readFirstLineInFile and readLinesInFile. When true,
     * stripping a BOM prints a warning and pauses for three seconds.
     */
    public static boolean warnIfBomHeaderRemoved = true;

    public static String calculateDriveName(String name) {
        // The drive-letter format checked below only exists on Windows, so other systems are
        // refused before any work is done.
        if (!Util.isWindowsOS()) {
            throw new RuntimeException("Unsupported operating system");
        }

        if (name == null) {
            return null;
        }

        // The name is made absolute first so that relative input still yields a drive, e.g.
        // "D:\data\a.txt" gives "D:". A name with no separator at all is returned whole.
        String nameNew = calculateAbsoluteFileName(name);

        int pos = nameNew.indexOf(File.separator);
        if (pos == -1) {
            return nameNew;
        }
        nameNew = nameNew.substring(0, pos);

        // Anything before the first separator that is not one upper-case letter plus a colon is
        // treated as an error rather than returned.
        if (!StringUtil.doesStringMatchRegExp(nameNew, "[A-Z]\\:")) {
            throw new RuntimeException("!StringUtil.doesStringMatchRegExp(driveName, \"[A-Z]\\:\") " + nameNew);
        }

        return nameNew;
    }

    public static String calculatePath(String name) {
        // A name ending in a separator is taken to be a directory already and is returned
        // unchanged.
        if (name.endsWith(File.separator)) {
            return name;
        }

        // Uses File.getParentFile, so "/a/b.txt" gives "/a/" and a bare "b.txt" has no parent and
        // gives "". The result always ends with a separator unless it is empty.
        File file = new File(name);
        file = file.getParentFile();
        if (file == null) {
            return "";
        }

        name = file.getPath();
        if (!name.endsWith(File.separator)) {
            name += File.separator;
        }
        return name;
    }

    public static String calculatePathNoIO(String name) {
        if (name.endsWith(File.separator)) {
            return name;
        }
        // The search starts one character before the end so a trailing separator is skipped. For
        // example, "/a/b/c.txt" finds the separator at index 3 and returns "/a/b/".
        int pos = name.lastIndexOf(File.separator, name.length() - 2);
        if (pos == -1) {
            return "";
        }
        return name.substring(0, pos + 1);
    }

    /**
     * Only a non-empty path gets a separator appended, so "" stays "" and does not become a root.
     */
    public static String addDirectorySeparatorToPath(String path) {
        if (path.length() > 0) {
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
        }
        return path;
    }

    public static String calculateExtension(String name) {
        return calculateExtension(name, true);
    }

    public static String calculateExtension(String name, boolean includeDotInName) {
        // Only the final name component is examined, so a dot in a directory name is ignored:
        // "/v1.2/readme" gives "" and "a.tar.gz" gives ".gz" (or "gz" without the dot).
        name = calculateFileNameNoIO(name);

        int pos = name.lastIndexOf('.');

        if (pos == -1) {
            return "";
        }

        if (!includeDotInName) {
            name = name.substring(pos + 1);
        } else {
            name = name.substring(pos);
        }

        return name;
    }

    public static String calculateFileName(String name) {
        // A trailing separator means the name is a directory, which has no file name part.
        if (name.endsWith(File.separator)) {
            return "";
        }

        File file = new File(name);
        return file.getName();
    }

    public static String calculateFileNameNoIO(String name) {
        if (name.endsWith(File.separator)) {
            return "";
        }
        // Pure string form of calculateFileName: everything after the last separator, or the whole
        // name when there is none.
        int pos = name.lastIndexOf(File.separator);
        if (pos == -1) {
            return name;
        }
        return name.substring(pos + 1);
    }

    /**
     * Strips only the last extension using the final component, e.g. "/x/a.tar.gz" gives "a.tar"
     * and ".bashrc" gives "".
     */
    public static String calculateFileNameNoExtension(String name) {
        if (name.endsWith(File.separator)) {
            return "";
        }

        File file = new File(name);
        name = file.getName();
        int pos = name.lastIndexOf('.');
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * An existing regular file is replaced by its directory. Otherwise the last component is used
     * as is, whether or not it exists. Returns null only when an existing file has no parent, such
     * as a bare relative "a.txt".
     */
    public static String calculateLastDirectoryName(String path) {
        File file = new File(path);

        if (file.exists() && !file.isDirectory()) {
            file = file.getParentFile();
        }

        File dir = file;
        if (dir == null) {
            return null;
        }

        return dir.getName();
    }

    public static String calculateLastDirectoryNameNoIO(String path) {
        // Works on strings only. "/a/b/c.txt" first becomes "/a/b/"; the search for the separator
        // before the trailing one finds index 2, and substring(3, 4) gives "b". A path with a
        // single directory level gives "".
        String pathNew = calculatePathNoIO(path);
        int pos = pathNew.lastIndexOf(File.separator, pathNew.length() - 2);
        if (pos == -1) {
            return "";
        }

        return pathNew.substring(pos + 1, pathNew.length() - 1);
    }

    public static String calculateParentPathFromPath(String path) {
        // Requires a valid path ending with a separator and throws otherwise. "/a/b/" gives "/a/",
        // and a root such as "/" has no parent and gives "".
        validatePath(path);

        File file = new File(path);
        file = file.getParentFile();

        if (file == null) {
            return "";
        }

        String parentPath = file.toString();
        if (!parentPath.endsWith(File.separator)) {
            parentPath += File.separator;
        }
        return parentPath;
    }

    /**
     * An existing file is replaced by its directory, but a non-existing name is kept whole and so
     * contributes its own last component.
     */
    public static List<String> calculateAllDirectoryNames(String name) {
        File file = new File(name);
        if (!file.isDirectory()) {
            if (file.exists()) {
                file = file.getParentFile();
            }
        }
        List<String> result = new ArrayList<>();

        // Walks from the deepest directory up to the root, inserting each name at the front. For
        // "/a/b/" the result is ["/", "a/", "b/"]: the root has an empty name and is represented
        // by its full string.
        for (File dir = file; dir != null; dir = dir.getParentFile()) {

            String dirName = dir.getName();
            if (dirName.equals("")) {
                dirName = dir.toString();
            } else {
                dirName += File.separator;
            }
            if (result.size() == 0) {
                result.add(dirName);
            } else {
                result.add(0, dirName);
            }
        }

        return result;
    }

    /**
     * Like calculateAbsoluteFileName, but guarantees a trailing separator so the result can be
     * concatenated with a file name.
     */
    public static String calculateAbsolutePath(String path) {
        return calculateAbsolutePath(null, path);
    }

    public static String calculateAbsolutePath(String parentPath, String name) {
        String absolutePath = calculateAbsoluteFileName(parentPath, name);
        if (!absolutePath.endsWith(File.separator)) {
            absolutePath += File.separator;
        }
        return absolutePath;
    }

    public static String calculateAbsoluteFileName(String name) {
        return calculateAbsoluteFileName(null, name);
    }

    /**
     * An absolute name without ".." or doubled separators is returned untouched, not
     * canonicalized. Relative names are joined to parentPath (or the working directory when
     * parentPath is null or empty) with exactly one separator between them. For example,
     * "/home/x/" plus "/a" becomes "/home/x/a".
     */
    public static String calculateAbsoluteFileName(String parentPath, String name) {
        if (new File(name).isAbsolute()) {
            if (!name.contains("..") && !name.contains(File.separator + File.separator)) {
                return name;
            }
        } else {
            if (parentPath == null || parentPath.length() == 0) {
                parentPath = currentPath();
            }
            if (parentPath.endsWith(File.separator) && name.startsWith(File.separator)) {
                name = name.substring(1);
            }
            if (!parentPath.endsWith(File.separator) && !name.startsWith(File.separator)) {
                parentPath += File.separator;
            }
            name = parentPath + name;
        }

        return calculateAbsoluteFileNameLocal(name);
    }

    private static String calculateAbsoluteFileNameLocal(String name) {
        // Doubled separators are collapsed repeatedly until none remain; getCanonicalFile then
        // resolves "." and "..". Its IOException is rethrown unchecked.
        while (name.contains(File.separator + File.separator)) {
            name = StringUtil.replace(name, File.separator + File.separator, File.separator);
        }

        File file = new File(name);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file.toString();
    }

    public static boolean isAbsolute(String name) {
        return new File(name).isAbsolute();
    }

    public static String convertTo8Dot3(String name) {
        // The input is always split on backslashes, but the parts are rejoined with the platform
        // separator. Each component is shortened independently.
        String[] deler = name.split("\\\\");
        String nameNew = "";
        for (int i = 0; i < deler.length; i++) {
            if (i > 0) {
                nameNew += File.separator;
            }
            nameNew += convertTo8Dot3Local(deler[i]);
        }

        return nameNew;
    }

    /**
     * Components without a space are left as they are. Otherwise spaces are removed, the base is
     * cut to 6 characters and the extension (dot included) to 4. For example, "My Document.text"
     * becomes "MyDocu~1.tex" and "Program Files" becomes "Progra~1".
     */
    private static String convertTo8Dot3Local(String name) {
        if (name.indexOf(' ') == -1) {
            return name;
        }
        String temp = name.replaceAll(" ", "");

        int pos = temp.indexOf('.');
        String extension = "";
        if (pos != -1) {
            extension = temp.substring(pos);
            if (extension.length() > 4) {
                extension = extension.substring(0, 4);
            }
            temp = temp.substring(0, pos);
        }
        if (temp.length() > 6) {
            temp = temp.substring(0, 6);
        }
        return temp + "~1" + extension;
    }

    private static boolean isPathEndingValid(String path) {
        return path.endsWith(File.separator);
    }

    /**
     * Throwing form of isPathValid, used where a directory path must end with a separator and be
     * acceptable to the current OS.
     */
    private static void validatePath(String path) {
        if (!isPathValid(path)) {
            throw new RuntimeException("Path \"" + path + "\" is not valid");
        }
    }

    /**
     * A path must end with a separator and then pass the OS-specific character checks.
     */
    public static boolean isPathValid(String path) {
        if (!isPathEndingValid(path)) {
            return false;
        }
        return isPathOrFileNameValid(path);
    }

    private static boolean isFileNameEndingValid(String fileName) {
        return !fileName.endsWith(File.separator);
    }

    /**
     * Throwing form of isFileNameValid. The writers, rename and stream copy call it before
     * creating the target.
     */
    private static void validateFileName(String fileName) {
        if (!isFileNameValid(fileName)) {
            throw new RuntimeException("File name \"" + fileName + "\" is not valid");
        }
    }

    /**
     * Mirror of isPathValid: a file name must not end with a separator.
     */
    public static boolean isFileNameValid(String fileName) {
        if (!isFileNameEndingValid(fileName)) {
            return false;
        }
        return isPathOrFileNameValid(fileName);
    }

    private static boolean isPathOrFileNameValid(String fileName) {
        // Only Windows and Linux have character rules here; any other OS accepts every name that
        // passed the ending check.
        if (Util.isWindowsOS()) {
            return isWindowsPathOrFileNameValid(fileName);
        } else if (Util.isLinuxOS()) {
            return isLinuxPathOrFileNameValid(fileName);
        } else {
            return true;
        }
    }

    /**
     * Applies the Windows rules regardless of the current OS, because the checks below test for
     * literal backslashes. The ending check still uses the platform separator.
     */
    public static boolean isWindowsFileNameValid(String fileName) {
        if (!isFileNameEndingValid(fileName)) {
            return false;
        }
        return isWindowsPathOrFileNameValid(fileName);
    }

    private static boolean isWindowsPathOrFileNameValid(String fileString) {
        // Rejects a trailing space, a space before a backslash, an empty component ("\\") and a
        // "." component ("\.\").
        if (fileString.endsWith(" ")) {
            return false;
        }
        if (fileString.contains(" \\")) {
            return false;
        }

        if (fileString.contains("\\\\")) {
            return false;
        }

        if (fileString.contains("\\.\\")) {
            return false;
        }

        // The whole string must be an optional upper-case drive prefix followed only by the listed
        // characters. Any other character, such as '?', '*' or a second colon, makes it invalid.
        if (!StringUtil.doesStringMatchRegExp(fileString, "([A-Z]:){0,1}[a-zA-Z0-9 \\\\\\+-.,;!_=~&'%$#@æåøÆÅØüç(){}\\[\\]]*")) {
            return false;
        }

        // Finally, the full string length is compared with the 259-character limit.
        if (isWindowsFileNameToLong(fileString)) {
            return false;
        }

        return true;
    }

    public static boolean isLinuxFileNameValid(String fileName) {
        if (!isFileNameEndingValid(fileName)) {
            return false;
        }
        return isLinuxPathOrFileNameValid(fileName);
    }

    /**
     * Linux names are only refused for an empty component ("//") or a "." component ("/./").
     */
    private static boolean isLinuxPathOrFileNameValid(String fileName) {
        if (fileName.contains("//")) {
            return false;
        }
        if (fileName.contains("/./")) {
            return false;
        }

        return true;
    }

    /**
     * The length limit only applies on Windows; on other systems no name counts as too long.
     */
    public static boolean isFileNameToLong(String fileName) {
        if (Util.isWindowsOS()) {
            return isWindowsFileNameToLong(fileName);
        } else {
            return false;
        }
    }

    public static boolean isWindowsFileNameToLong(String fileName) {
        return fileName.length() > MAXIMUM_WINDOWS_FILE_NAME_LENGTH;
    }

    /**
     * Shows a GUI warning rather than throwing, so callers can go on after informing the user.
     */
    public static void checkFileNameLengthAndWarn(String name) {
        if (isFileNameToLong(name)) {
            GUIUtil.showWarning("The file name \n     \"" + name + "\"\n" + "  is too long (" + name.length() + " > " + MAXIMUM_WINDOWS_FILE_NAME_LENGTH + ")");
        }
    }

    /**
     * Applies the directory and full-name replacements first, then turns anything outside letters,
     * digits, space, '-', '.' and '_' into '_'. For example, "a/b:c?.txt" becomes "a_b_c_.txt".
     */
    public static String replaceAllSpecialFileNameChars(String fileName) {
        fileName = replaceSpecialFileNameAndDirectoryChars(fileName);

        fileName = fileName.replaceAll("[^a-zA-Z0-9 \\-._]", "_");

        return fileName;
    }

    public static String replaceSpecialDirectoryChars(String fileName) {
        // ".." is replaced before the single slashes, so "../x" becomes "_/x" and then "__x". The
        // result can no longer climb out of a directory or name a subdirectory.
        fileName = fileName.replace("..", "_");
        fileName = fileName.replace('\\', '_');
        fileName = fileName.replace('/', '_');

        return fileName;
    }

    public static String replaceSpecialFileNameAndDirectoryChars(String fileName) {
        fileName = replaceSpecialDirectoryChars(fileName);
        fileName = replaceSpecialFullFileNameChars(fileName);

        return fileName;
    }

    /**
     * Only these eight characters are replaced; others such as ':' or '|' pass through unchanged.
     */
    public static String replaceSpecialFullFileNameChars(String fileName) {
        fileName = fileName.replace('$', '_');
        fileName = fileName.replace('?', '_');
        fileName = fileName.replace('<', '_');
        fileName = fileName.replace('>', '_');
        fileName = fileName.replace(';', '_');

        fileName = fileName.replace('"', '_');
        fileName = fileName.replace('*', '_');
        fileName = fileName.replace('%', '_');

        return fileName;
    }

    public static boolean isDirectory(String fileName) {
        // Unlike File.isDirectory, a missing name is an error here rather than false.
        if (!exists(fileName)) {
            throw new RuntimeException("!exists(fileName): " + fileName);
        }

        File file = new File(fileName);
        return file.isDirectory();
    }

    /**
     * Windows is reported as case-insensitive without a probe. Elsewhere, the directory must exist
     * and be a directory.
     */
    public static boolean isDirectoryCaseSensitive(String path) {
        if (Util.isWindowsOS()) {
            return false;
        }

        if (!exists(path)) {
            throw new RuntimeException("Directory \"" + path + "\" doesn't exist");
        }
        if (!isDirectory(path)) {
            throw new RuntimeException("Path \"" + path + "\" is not a directory");
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        // The probe file name contains upper-case letters ("Temp file - ..."). If the same name in
        // lower case also resolves to an existing file, the file system ignores case.
        String fileNameTemp = createTempFile(path, "Temp file - FileUtil - isDirectoryCaseSensitive - ", ".txt");

        if (!exists(fileNameTemp)) {
            throw new RuntimeException("Internal error " + fileNameTemp);
        }

        String fileNameLocal = calculateFileName(fileNameTemp);

        boolean result = exists(path + fileNameLocal.toLowerCase());

        // The probe file is removed before the answer is returned, so the directory is left as it
        // was.
        delete(fileNameTemp);

        return !result;
    }

    /**
     * Answers by experiment: a temp file is created, marked executable, read back and deleted.
     * Windows always gives false. If setting the flag fails, setExecutable throws rather than this
     * method returning false.
     */
    public static boolean canFilesInDirectoryBeMarkedExecutable(String path) {
        if (Util.isWindowsOS()) {
            return false;
        }

        if (!exists(path)) {
            throw new RuntimeException("Directory \"" + path + "\" doesn't exist");
        }
        if (!isDirectory(path)) {
            throw new RuntimeException("Path \"" + path + "\" is not a directory");
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        String fileNameTemp = createTempFile(path, "Temp file - FileUtil - canFilesInDirectoryBeMarkedExecutable - ", ".txt");
        setExecutable(fileNameTemp, true);

        boolean result = getExecutable(fileNameTemp);

        delete(fileNameTemp);

        return result;
    }

    /**
     * Result of calculateFileSystemType. These are only the categories the probes can tell apart,
     * not a full list of file systems.
     */
    public static enum FILE_SYSTEM {

        EXT4, NTFS, FAT32, UNKNOWN
    };

    /**
     * Needs write access, because both probes create files. Without it the answer is UNKNOWN and a
     * message is printed.
     */
    public static FILE_SYSTEM calculateFileSystemType(String path) {
        if (!checkWriteAccess(path)) {
            System.out.println("No write access to \"" + path + "\" => File system can't be determinant");
            return FILE_SYSTEM.UNKNOWN;
        }

        // The probes run in the nearest existing directory, so a path that does not exist yet can
        // still be classified.
        path = findExistingParent(path);
        if (Util.isWindowsOS()) {

            // An alternate data stream can only be created on NTFS
            String temPathName = FileUtil.createTempFile(path, "Temp file - FileUtil - getFileSystem - ", ".bat");
            // A batch file run in that directory writes to the alternate stream "1234.txt" of a
            // file named "Data". Only if the stream then exists and the command exited with 0 is
            // the volume taken to be NTFS.
            String fileNameData = "Data";
            String fileNameHide = fileNameData + ":1234.txt";
            String hideFullName = path + fileNameHide;

            FileUtil.writeFile(temPathName, "echo This is test data > " + fileNameHide, false, "Cp1252");
            int result = ProcessUtil.executeCommandNoInputNoOutput(temPathName, new File(path));
            FileUtil.delete(temPathName);

            // On success, both the stream and its host file are deleted and checked, so the probe
            // leaves nothing behind. Any other outcome is reported as FAT32.
            if (exists(hideFullName) && result == 0) {

                FileUtil.delete(hideFullName);
                if (FileUtil.exists(hideFullName)) {
                    throw new RuntimeException("exists " + hideFullName);
                }

                FileUtil.delete(path + fileNameData);
                if (FileUtil.exists(path + fileNameData)) {
                    throw new RuntimeException("exists " + hideFullName);
                }
                return FILE_SYSTEM.NTFS;
            } else {
                return FILE_SYSTEM.FAT32;
            }
        } else {
            // A ':' in a file name is only allowed on ext file systems
            try {
                // The temp file prefix contains ':'. If createTempFile manages to create it, the
                // volume is classified as EXT4. An exception instead falls back to the
                // case-sensitivity probe: a case-sensitive volume is reported as NTFS and an
                // insensitive one as FAT32.
                String name = createTempFile(path, "Temp file - FileUtil - getFileSystem - : - ", ".txt");
                delete(name);
                return FILE_SYSTEM.EXT4;
            } catch (Exception e) {
                if (isDirectoryCaseSensitive(path)) {
                    return FILE_SYSTEM.NTFS;
                } else {
                    return FILE_SYSTEM.FAT32;
                }
            }
        }
    }

    public static boolean exists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Throws for a missing file, instead of returning File.lastModified's 0.
     */
    public static long lastModified(String fileName) {
        if (!exists(fileName)) {
            throw new RuntimeException("!exists(fileName): " + fileName);
        }

        File file = new File(fileName);
        return file.lastModified();
    }

    /**
     * The result of File.setLastModified is not checked, so a refused update passes silently.
     */
    public static void setLastModified(String fileName, long time) {
        if (!exists(fileName)) {
            throw new RuntimeException("!exists(fileName): " + fileName);
        }

        File file = new File(fileName);
        file.setLastModified(time);
    }

    /**
     * Only accepts existing regular files. Missing names and directories are rejected because
     * File.length would give an unspecified value for them.
     */
    public static long size(String fileName) {
        if (!exists(fileName)) {
            throw new RuntimeException("!exists(fileName): " + fileName);
        }
        if (isDirectory(fileName)) {
            throw new RuntimeException("isDirectory(fileName): " + fileName);
        }

        File file = new File(fileName);
        return file.length();
    }

    /**
     * Returns true when the caller may write: either the file does not exist, or the user chose
     * YES to overwrite it. A directory of that name, NO and CANCEL all give false.
     */
    public static boolean checkForExistsAndWarm(String fileName) {
        if (exists(fileName)) {
            if (isDirectory(fileName)) {
                GUIUtil.showErrorMessage("\"" + fileName + "\" is a directory");
                return false;
            }

            GUIUtil.YesNoDialogAnswer answer = GUIUtil.showYesNoCancelDialog("File \"" + fileName + "\" already exists. Should it be overwritten?");
            switch (answer) {
                case YES:
                    break;
                case NO:
                    return false;
                case CANCEL:
                    return false;
                default:
                    throw new RuntimeException("Unknown answer " + answer);
            }
        }
        return true;
    }

    public static void mkdirs(String path) {
        File file = new File(path);
        mkdirs(file);
    }

    public static void mkdirs(File path) {
        mkdirs(path, true);
    }

    public static boolean mkdirs(String path, boolean throwOnFailure) {
        File file = new File(path);
        return mkdirs(file, throwOnFailure);
    }

    /**
     * Synchronized so that concurrent callers do not race on creating the same tree. A null or
     * empty path throws. An existing path (file or directory) returns true without checking its
     * type.
     */
    public synchronized static boolean mkdirs(File path, boolean throwOnFailure) {
        if (path == null) {
            throw new NullPointerException("path == null");
        }
        if (path.toString().length() == 0) {
            throw new RuntimeException("path.toString().length() == 0");
        }
        if (path.exists()) {
            return true;
        }

        // The boolean from File.mkdirs is ignored; success is judged by whether the path exists
        // afterwards. This also counts a directory created meanwhile by someone else as success.
        path.mkdirs();
        boolean result = path.exists();
        if (!result && throwOnFailure) {
            throw new RuntimeException("mkdirs() failed \"" + path + "\"");
        }

        return result;
    }

    /**
     * Creates missing parent directories and then an empty file. An existing file is left
     * untouched. If createNewFile reports the file already existed (a race), that is treated as a
     * failure.
     */
    public static void mkdirsAndFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            return;
        }

        File parentFile = file.getParentFile();
        if (parentFile != null) {
            mkdirs(parentFile);
        }
        try {
            if (!file.createNewFile()) {
                throw new RuntimeException("Creation of file failed \"" + fileName + "\"");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readFile(String fileName) {
        return readFile(fileName, null);
    }

    public static String readFile(String fileName, String encoding) {
        return readFile(fileName, encoding, READ_NO_MAXIMUM_NUMBER_OF_BYTES);
    }

    /**
     * Sentinel for maxNumberOfChars meaning "read the whole file". Despite its name, the limit
     * counts characters, not bytes.
     */
    public static final int READ_NO_MAXIMUM_NUMBER_OF_BYTES = -1;

    /**
     * Reads in chunks while the reader reports ready. With a limit, reading stops once at least
     * that many characters are collected, and the result is cut to the limit. A null encoding uses
     * FileReader and the platform default.
     */
    public static String readFile(String fileName, String encoding, int maxNumberOfChars) {
        BufferedReader reader = null;
        try {
            reader = FileUtil.createBufferedReader(fileName, encoding);

            ProgressState progressState = ProgressThreadData.createProgressState();
            if (progressState != null) {
                progressState.setName("Reading text in file " + fileName);
                long size = FileUtil.size(fileName);
                // The progress maximum is the file size in bytes, or the character limit. Progress
                // is then advanced by characters read, so it is approximate for multi-byte
                // encodings.
                progressState.setMaximum(maxNumberOfChars == READ_NO_MAXIMUM_NUMBER_OF_BYTES ? ((int) size) : maxNumberOfChars);
                progressState.setUseUnits(true);
            }

            // Without a limit, chunks of 100000 characters are used. With a limit, a single chunk
            // can already hold the whole request.
            char[] buffer = new char[maxNumberOfChars == READ_NO_MAXIMUM_NUMBER_OF_BYTES ? 100000 : maxNumberOfChars];
            StringBuilder text = new StringBuilder();
            while (reader.ready()) {
                int readLength = reader.read(buffer);

                if (progressState != null) {
                    progressState.setCurrent(progressState.getCurrent() + readLength);
                }

                text.append(new String(buffer, 0, readLength));

                if (maxNumberOfChars != READ_NO_MAXIMUM_NUMBER_OF_BYTES) {
                    if (text.length() >= maxNumberOfChars) {
                        break;
                    }
                }
            }

            ProgressThreadData.disposeProgressState(progressState);
            reader.close();

            // The BOM check runs on the whole text after the reader is closed, and throws if a BOM
            // is found in a file requested as Cp1252 or ISO-8859-1.
            String result = removeUtf8Bom(fileName, encoding, text.toString(), warnIfBomHeaderRemoved, true);
            if (maxNumberOfChars == READ_NO_MAXIMUM_NUMBER_OF_BYTES) {
                return result;
            } else {
                if (text.length() <= maxNumberOfChars) {
                    return result;
                } else {
                    return result.substring(0, maxNumberOfChars);
                }
            }

        } catch (Exception e) {
            // The reader is closed on every failure, and the file name is printed before the
            // exception is rethrown unchecked.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            System.out.println(e.getMessage());
            System.out.println("fileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null encoding selects FileReader (platform default charset); otherwise an
     * InputStreamReader with the named charset is used. The caller owns the returned reader and
     * must close it.
     */
    public static BufferedReader createBufferedReader(String fileName, String encoding) {
        try {
            BufferedReader reader;
            if (encoding == null) {
                reader = new BufferedReader(new FileReader(fileName));
            } else {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)), encoding));
            }
            return reader;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readFirstLineInFile(String fileName) {
        return readFirstLineInFile(fileName, null);
    }

    /**
     * An empty or non-ready file gives "". Only the first line is read, with a leading BOM removed
     * as in readFile.
     */
    public static String readFirstLineInFile(String fileName, String encoding) {
        BufferedReader reader = null;
        try {
            reader = FileUtil.createBufferedReader(fileName, encoding);

            String line = "";
            if (reader.ready()) {
                line = removeUtf8Bom(fileName, encoding, reader.readLine(), warnIfBomHeaderRemoved, true);
            }

            reader.close();
            return line;
        } catch (Exception e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            System.out.println(e.getMessage());
            System.out.println("fileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    public static List<String> readLinesInFile(String fileName) {
        return readLinesInFile(fileName, (String) null);
    }

    /**
     * Collects every line by way of a receiver that always returns true, so the whole file is read
     * into memory.
     */
    public static List<String> readLinesInFile(String fileName, String encoding) {
        final List<String> lines = new ArrayList<>();

        readLinesInFile(fileName, encoding, new LineReadInterface() {
            @Override
            public boolean lineRead(String line) {
                lines.add(line);
                return true;
            }
        });
        return lines;
    }

    /**
     * Callback for streaming line reads. Returning false stops the reading early, and the reader
     * is still closed.
     */
    public interface LineReadInterface {

        public boolean lineRead(String line);
    }

    public static void readLinesInFile(String fileName, LineReadInterface lineReceiver) {
        readLinesInFile(fileName, null, lineReceiver);
    }

    /**
     * Opens the reader and delegates. The reader is closed here only if an exception escapes; on
     * normal completion, the four-argument overload closes it.
     */
    public static void readLinesInFile(String fileName, String encoding, LineReadInterface lineReceiver) {
        BufferedReader reader = null;
        try {
            reader = FileUtil.createBufferedReader(fileName, encoding);

            readLinesInFile(fileName, encoding, reader, lineReceiver);
        } catch (Exception e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            System.out.println("FileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes ownership of the supplied reader and closes it when the loop ends normally. Progress
     * is measured against the file size in bytes, while the line lengths added exclude line
     * terminators.
     */
    public static void readLinesInFile(String fileName, String encoding, BufferedReader reader, LineReadInterface lineReceiver)
            throws IOException {

        ProgressState progressState = ProgressThreadData.createProgressState();
        if (progressState != null) {
            progressState.setName("Reading lines in file " + fileName);
            progressState.setMaximum((int) size(fileName));
            progressState.setUseUnits(true);
        }

        boolean firstTime = true;
        while (reader.ready()) {
            String line = reader.readLine();

            // A BOM can only sit at the very start, so only the first line is passed through
            // removeUtf8Bom.
            if (firstTime) {
                firstTime = false;

                line = removeUtf8Bom(fileName, encoding, line, warnIfBomHeaderRemoved, true);
            }

            if (progressState != null) {
                progressState.setCurrent(progressState.getCurrent() + line.length());
            }

            if (!lineReceiver.lineRead(line)) {
                break;
            }
        }

        ProgressThreadData.disposeProgressState(progressState);
        reader.close();
    }

    /**
     * Detects a leading UTF-8 BOM and strips it according to the encoding used for decoding. A
     * null encoding means the JVM's file.encoding property. Encodings other than UTF-8, Cp1252 and
     * ISO-8859-1 throw, but only when a BOM is actually present.
     */
    public static String removeUtf8Bom(String fileName, String encoding, String text, boolean warn, boolean throwOnUnknown) {
        String startText = text;
        // Only a short prefix is needed to spot the three BOM bytes. Texts of up to 10 characters
        // are used whole, and longer ones are cut to their first 5 characters.
        if (startText.length() > 10) {
            startText = startText.substring(0, 5);
        }

        if (encoding == null) {
            encoding = System.getProperty("file.encoding");
        }

        byte[] bytes;
        try {
            bytes = startText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // For any encoding other than UTF-8, the decoded text cannot be relied on, so the first 10
        // raw bytes of the file are read instead.
        if (!encoding.equals("UTF-8")) {
            // Check the raw bytes of the file instead of the decoded text
            bytes = readDataFromFile(fileName, 10);
        }

        // When decoded as UTF-8, the BOM is the single character U+FEFF, which re-encodes to these
        // three bytes and is removed with substring(1).
        if (bytes.length > 2 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {

            if (encoding.equals("UTF-8")) {
                text = text.substring(1);
            } else if (encoding.equals("Cp1252") || encoding.equals("ISO-8859-1")) {
                if (throwOnUnknown) {
                    throw new RuntimeException("The \"" + fileName + "\" file starts with a Windows UTF-8 BOM header, but the file has been requested "
                            + "to be read in " + encoding + " encoding");
                } else {

                    // The utf bom is "\xef\xbb\xbf" and is "ï»¿" in Windows code page 1252

                    text  = text.substring(3); // "ï»¿" is three characters: They should be removed
                }
            } else {
                throw new RuntimeException("Unknown encoding " + encoding);
            }

            // The warning pauses for three seconds, apparently so the message can be seen before
            // output scrolls on.
            if (warn) {
                System.out.println("WARNING: The Windows UTF-8 BOM header was removed from the \"" + fileName + "\" file!");
                Util.sleep(3000);
            }
        }
        return text;
    }

    public static byte[] readDataFromFile(String fileName) {
        return readDataFromFile(fileName, -1);
    }

    /**
     * Sizes the buffer to the file length, or to maxSize when that is smaller (-1 means no cap),
     * and fills it with a single read call. The file must exist, because size() throws otherwise.
     */
    public static byte[] readDataFromFile(String fileName, int maxSize) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fileName));
            int size = (int) size(fileName);
            if (maxSize != -1) {
                if (size > maxSize) {
                    size = maxSize;
                }
            }
            byte[] buffer = new byte[size];

            in.read(buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            System.out.println(e.getMessage());
            System.out.println("FileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from offset for length bytes; -1 means up to end of file. With a 100-byte file and
     * offset 30, length 50 gives 50 bytes, while length 80 or -1 gives the remaining 70.
     */
    public static byte[] readDataFromFile(String fileName, long offset, int length) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(fileName, "r");
            in.seek(offset);
            long size = size(fileName);
            if (length != -1) {
                if (size - offset > length) {
                    size = length;
                } else {
                    if (offset > 0) {
                        size -= offset;
                    }
                }
            } else {
                if (offset > 0) {
                    size -= offset;
                }
            }

            // The byte count is capped at Integer.MAX_VALUE so it fits a Java array length.
            if (size > Integer.MAX_VALUE) {
                size = Integer.MAX_VALUE;
            }
            byte[] buffer = new byte[(int) size];
            in.read(buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            System.out.println(e.getMessage());
            System.out.println("FileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    public static void writeFile(String fileName, String text) {
        writeFile(fileName, text, false);
    }

    public static void writeFile(String fileName, String text, boolean append) {
        writeFile(fileName, text, append, null);
    }

    public static void writeFile(String fileName, String text, boolean append, String encoding) {
        writeFile(fileName, text, append, encoding, false);
    }

    /**
     * Splits on "\n" with limit -1, so trailing empty segments survive, and removes every "\r".
     * "a\r\nb\n" becomes ["a", "b", ""], which writes back as "a", newline, "b", newline. Empty
     * text gives no lines and just creates or truncates the file.
     */
    private static void writeFile(String fileName, String text, boolean append, String encoding, boolean lastNewline) {

        List<String> lines = new ArrayList<>();
        if (text.length() > 0) {
            String[] deler = text.split("\n", -1);
            for (int i = 0; i < deler.length; i++) {
                deler[i] = deler[i].replaceAll("\r", "");
                lines.add(deler[i]);
            }
        }

        writeLinesToFile(fileName, lines, append, encoding, null, lastNewline);
    }

    public static void writeAppendLinesToFile(String fileName, String text) {
        writeAppendLinesToFile(fileName, text, null);
    }

    /**
     * Appends with lastNewline set, so the appended text is always followed by a line break and
     * the next append starts on a new line.
     */
    public static void writeAppendLinesToFile(String fileName, String text, String encoding) {
        writeFile(fileName, text, true, encoding, true);
    }

    /**
     * Line separator choices for writeLinesToFile. OS_DEFAULT uses BufferedWriter.newLine;
     * MAC_NEWLINE writes the same "\n" as LINUX_NEWLINE.
     */
    public enum Newline {

        OS_DEFAULT, WINDOWS_NEWLINE, LINUX_NEWLINE, MAC_NEWLINE
    };

    public static void writeLinesToFile(String fileName, Collection<String> lines) {
        writeLinesToFile(fileName, lines, false);
    }

    public static void writeLinesToFile(String fileName, Collection<String> lines, boolean append) {
        writeLinesToFile(fileName, lines, append, null);
    }

    /**
     * Public line writers always end the file with a newline. Only writeFile, which re-splits
     * text, can leave the last line unterminated.
     */
    public static void writeLinesToFile(String fileName, Collection<String> lines, boolean append, String encoding) {
        writeLinesToFile(fileName, lines, append, encoding, null, true);
    }

    /**
     * Validates the name against the current OS rules before opening. A null encoding uses
     * FileWriter with the platform default. The caller owns and must close the writer.
     */
    public static BufferedWriter createBufferedWriter(String fileName, boolean append, String encoding) {
        validateFileName(fileName);

        try {
            BufferedWriter out;
            if (encoding == null) {
                out = new BufferedWriter(new FileWriter(fileName, append));
            } else {
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), encoding));
            }
            return out;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates missing parent directories and, unless appending, deletes any existing file first,
     * so the write always starts from an empty file. A null newPara means OS_DEFAULT. A separator
     * follows each line, and follows the last line only when lastNewline is true.
     */
    public static void writeLinesToFile(String fileName, Collection<String> lines, boolean append, String encoding, Newline newPara, boolean lastNewline) {

        File file = new File(fileName);
        File parent = file.getParentFile();
        if (parent != null) {
            if (!parent.exists()) {
                FileUtil.mkdirs(parent);
            }
        }

        if (!append) {
            if (exists(fileName)) {
                FileUtil.delete(fileName);
            }
        }

        try (BufferedWriter out = FileUtil.createBufferedWriter(fileName, append, encoding)) {
            if (newPara == null) {
                newPara = Newline.OS_DEFAULT;
            }

            Iterator<String> iter = lines.iterator();
            while (iter.hasNext()) {
                String line = iter.next();
                out.write(line);

                if (lastNewline || iter.hasNext()) {
                    switch (newPara) {
                        case OS_DEFAULT:
                            out.newLine();
                            break;
                        case WINDOWS_NEWLINE:
                            out.write("\r\n");
                            break;
                        case LINUX_NEWLINE:
                            out.write("\n");
                            break;
                        case MAC_NEWLINE:
                            out.write("\n");
                            break;
                        default:
                            throw new RuntimeException("Internal error");
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes raw bytes, creating parent directories as needed. The stream is closed by
     * try-with-resources, and any failure is printed with the file name and rethrown unchecked.
     */
    public static void writeDataToFile(String fileName, byte[] buffer, boolean append) {
        validateFileName(fileName);

        try {
            File parent = new File(fileName).getParentFile();
            if (parent != null) {
                if (!parent.exists()) {
                    FileUtil.mkdirs(parent);
                }
            }

            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName, append))) {
                out.write(buffer);
            }
        } catch (Exception e) {
            System.out.println("FileName: " + fileName);
            throw new RuntimeException(e);
        }
    }

    /**
     * Strategy for writeUsingTempFile. Subclasses supply writeContentOfFile and may override the
     * temp-file, backup-numbering and backup-location hooks. By default, the old file is kept as a
     * numbered backup in its own directory.
     */
    public static abstract class WriteUsingTempFileAction {

        /**
         * The temp file sits in the target's directory and is named "Temp file - <base> -
         * <random><ext>", the same pattern checkForTempFiles looks for.
         */
        public String createTempFile(String fileName) {
            return FileUtil.createTempFile(FileUtil.calculatePath(fileName), "Temp file - " + calculateFileNameNoExtension(fileName) + " - ",
                    calculateExtension(fileName));
        }

        public void saveFile(String fileName, boolean append, String encoding) throws IOException {
            try (BufferedWriter out = FileUtil.createBufferedWriter(fileName, append, encoding)) {
                writeContentOfFile(out);
            }
        }

        public abstract void writeContentOfFile(BufferedWriter out) throws IOException;

        public boolean backupOldFile() {
            return true;
        }

        public int getStartBackupNumber() {
            return 0;
        }

        /**
         * Override to move backups elsewhere. The default keeps them beside the file, and
         * writeUsingTempFile creates the returned directory if needed.
         */
        public String calculateBackupPath(int backupNumber, String fileName) {
            return FileUtil.calculatePath(fileName);
        }

        public String calculateBackupFileName(int backupNumber, String fileName) {
            return FileUtil.calculateNumberedFileName(calculateBackupPath(backupNumber, fileName), fileName, backupNumber);
        }

        /**
         * Called after the old file has been renamed to its backup name, with the number actually
         * used. The default ignores it.
         */
        public void saveBackupNumberAndFileName(int backupNumber, String fileName) {
            // Do nothing
        }
    }

    /**
     * Inserts " ~ n ~ " between base name and extension: path "/d/", name "notes.txt" and 3 give
     * "/d/notes ~ 3 ~ .txt". Only the file-name part of the second argument is used.
     */
    public static String calculateNumberedFileName(String path, String shortTextStartNameNoExtension, int backupNumber) {
        return path + FileUtil.calculateFileNameNoExtension(shortTextStartNameNoExtension) + " ~ " + backupNumber + " ~ "
                + calculateExtension(shortTextStartNameNoExtension);
    }

    public static void writeUsingTempFile(String fileName, WriteUsingTempFileAction action) {
        writeUsingTempFile(fileName, null, action);
    }

    public static void writeUsingTempFile(String fileName, String encoding, WriteUsingTempFileAction action) {
        writeUsingTempFile(fileName, false, encoding, action);
    }

    /**
     * When the target exists and append is false, the content goes to a temp file first, so a
     * failed write leaves the original untouched. The original is then renamed to a free backup
     * name (or deleted if backupOldFile returns false), and the temp file is renamed onto the
     * original name. Otherwise, the file is written in place.
     */
    public static void writeUsingTempFile(String fileName, boolean append, String encoding, WriteUsingTempFileAction action) {
        String fileNameOld = fileName;
        boolean deleteOld = exists(fileNameOld) && !append;

        if (deleteOld) {
            fileName = action.createTempFile(fileNameOld);
        }

        try {
            action.saveFile(fileName, append, encoding);
        } catch (IOException e) {
            e.printStackTrace();

            try {
                // Free space is checked only so that a full disk can be explained to the user;
                // errors from that check are printed and do not hide the original failure.
                long freeSpace = FileUtil.getFreeSpace(fileName);
                if (freeSpace == 0) {
                    GUIUtil.showInformation("The file was not saved, because there is no more free space on the disk!!!");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            throw new RuntimeException(e);
        }

        if (deleteOld) {
            if (action.backupOldFile()) {
                // Backup numbers start one above getStartBackupNumber() and increase until an
                // unused name is found. With a start of 0 and "~ 1 ~" taken, number 2 is used.
                int backupCount = action.getStartBackupNumber();
                backupCount++;
                String backupFileName;
                while (true) {
                    backupFileName = action.calculateBackupFileName(backupCount, fileNameOld);
                    if (!exists(backupFileName)) {
                        break;
                    }
                    backupCount++;
                }

                FileUtil.mkdirs(calculatePath(backupFileName));

                if (!rename(fileNameOld, backupFileName, false)) {
                    try {
                        long freeSpace = FileUtil.getFreeSpace(backupFileName);
                        if (freeSpace == 0) {
                            GUIUtil.showInformation("The file was not saved, because there is no more free space on the disk!!!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    throw new RuntimeException("The file \"" + fileNameOld + "\" could not be renamed to \"" + backupFileName + "\"");
                }

                action.saveBackupNumberAndFileName(backupCount, backupFileName);
            } else {
                delete(fileNameOld);
            }

            // The original name is free at this point, because the old file was just moved or
            // deleted. The temp file takes its place, and the rename throws on failure.
            rename(fileName, fileNameOld, true);
        }
    }

    /**
     * Canonicalization yields the on-disk spelling on case-insensitive systems. A trailing
     * separator is added for existing directories, as the path helpers expect.
     */
    public static String findFileNameWithCorrectCase(String fileName) {
        try {
            String canonicalPath = new File(fileName).getCanonicalPath();

            if (FileUtil.exists(fileName)) {
                if (FileUtil.isDirectory(fileName)) {
                    canonicalPath += File.separator;
                }
            }
            return canonicalPath;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the name component by component from the root, listing each directory and matching
     * the next component case-insensitively. Two entries that differ only in case are ambiguous
     * and count as failure. On failure it throws, or returns null when throwOnFailure is false.
     */
    public static String findFileNameWithCorrectCaseLinux(String fileName, boolean throwOnFailure) {
        String path = calculatePath(fileName);
        List<String> names = calculateAllDirectoryNames(path);
        String fileNameNoIO = calculateFileName(fileName);
        if (fileNameNoIO.length() > 0) {
            names.add(fileNameNoIO);
        }

        String result = "";
        for (String name : names) {
            // The root component "/" is copied as is; it starts the result that the following
            // listings are resolved against.
            if (name.equals("/")) {
                result += name;
                continue;
            }
            String separator = "";
            // Directory components keep their trailing "/", so the comparison below appends the
            // same separator to each listed name.
            if (name.endsWith("/")) {
                separator = "/";
            }
            File directoryFile = new File(result);
            String[] fileList = directoryFile.list();
            boolean found = false;
            String foundName = null;
            if (fileList == null) {
                if (throwOnFailure) {
                    throw new RuntimeException("!found " + name + " " + fileName);
                } else {
                    return null;
                }
            }
            for (String fileName2 : fileList) {
                if (name.equalsIgnoreCase(fileName2 + separator)) {
                    if (!found) {
                        foundName = fileName2;
                        found = true;
                    } else {
                        if (throwOnFailure) {
                            throw new RuntimeException("found " + fileName2 + " " + foundName + " " + fileName);
                        } else {
                            return null;
                        }
                    }
                }
            }

            if (!found) {
                if (throwOnFailure) {
                    throw new RuntimeException("!found " + name + " " + fileName);
                } else {
                    return null;
                }
            }
            result += foundName + separator;
        }

        return result;
    }

    /**
     * Fixes case differences directory by directory. Matching prefixes of both paths are compared
     * component by component. A component that differs only in case is renamed in place. The walk
     * stops at the first real difference, and the full source is then renamed to the target unless
     * the target is already an existing directory.
     */
    public static boolean renameWithCaseChangeFullPath(String fromName, String toName, boolean throwOnFailure) {
        List<String> names1 = calculateAllDirectoryNames(fromName);
        List<String> names2 = calculateAllDirectoryNames(toName);
        int minSize = Math.min(names1.size(), names2.size());

        String nameTemp1 = "";
        String nameTemp2 = "";

        for (int i = 0; i < minSize; i++) {
            String name1 = names1.get(i);
            String name2 = names2.get(i);

            nameTemp1 += name1;
            nameTemp2 += name2;

            if (name1.equals(name2)) {
                continue;
            }

            if (name1.equalsIgnoreCase(name2)) {
                if (!renameWithCaseChange(nameTemp1, nameTemp2, throwOnFailure)) {
                    return false;
                }
            } else {
                break;
            }
        }

        if (exists(toName) && isDirectory(toName)) {
            return true;
        } else {
            return renameWithCaseChange(fromName, toName, throwOnFailure);
        }
    }

    /**
     * Identical names succeed immediately. Names that differ only in case are moved in two steps
     * through a free "<n>.temp" sibling, because a case-insensitive file system treats source and
     * target as the same entry.
     */
    public static boolean renameWithCaseChange(String fromName, String toName, boolean throwOnFailure) {
        if (fromName.equals(toName)) {
            return true;
        }

        File fromFile = new File(fromName);
        if (fromName.toLowerCase().equals(toName.trim().toLowerCase())) {
            String path = calculatePath(fromName);
            // For a directory given with a trailing separator, calculatePath returns the directory
            // itself. Dropping the separator makes the temp name a sibling, e.g. "C:\a\B\" gives
            // "C:\a\B1.temp".
            if (fromFile.isDirectory()) {
                path = path.substring(0, path.length() - 1);
            }

            int tempFileCount = 1;
            File tempFile;
            while (true) {
                String tempName = path + tempFileCount++ + ".temp";
                tempFile = new File(tempName);
                if (!tempFile.exists()) {
                    break;
                }
            }
            if (!fromFile.renameTo(tempFile)) {
                if (throwOnFailure) {
                    throw new RuntimeException("!fromFile.renameTo(tempFile) " + "\"" + fromFile + "\" " + "\"" + tempFile + "\"");
                } else {
                    return false;
                }
            }
            fromFile = tempFile;
        }

        // The target's parent is created before the final rename. For a directory target,
        // calculatePath gives the directory itself, so one more level is stripped to reach its
        // parent.
        String path = calculatePath(toName);
        if (fromFile.isDirectory()) {
            path = calculateParentPathFromPath(path);
        }
        mkdirs(path);
        File toFile = new File(toName);
        if (!fromFile.renameTo(toFile)) {
            if (throwOnFailure) {
                throw new RuntimeException("!fromFile.renameTo(toFile) " + fromFile + " " + toFile);
            } else {
                return false;
            }
        }
        return true;
    }

    public static void rename(String fromName, String toName) {
        rename(fromName, toName, true);
    }

    public static boolean rename(String fromName, String toName, boolean throwOnFailure) {
        return rename(new File(fromName), new File(toName), throwOnFailure);
    }

    /**
     * Refuses to overwrite, and validates the target name first. A failed File.renameTo is retried
     * as a case-change rename on Windows, then, for files only, as copy followed by deleting the
     * source (e.g. across drives or mount points). A successful rename is checked by confirming
     * the source is gone.
     */
    public static boolean rename(File fromFileName, File toFileName, boolean throwOnFailure) {
        validateFileName(toFileName.toString());

        if (toFileName.exists()) {
            if (throwOnFailure) {
                throw new RuntimeException("toFileName.exists() \"" + toFileName + "\"");
            } else {
                return false;
            }
        }

        boolean fileRenamed = fromFileName.renameTo(toFileName);
        if (!fileRenamed) {
            if (Util.isWindowsOS()) {
                boolean movedWithCaseChange = renameWithCaseChange(fromFileName.toString(), toFileName.toString(), throwOnFailure);
                if (movedWithCaseChange) {
                    return movedWithCaseChange;
                }
            }

            // Directories cannot use the copy fallback below, so the failure is reported with both
            // names.
            if (fromFileName.isDirectory()) {
                throw new RuntimeException("Rename / move of directories across mount point / drives is not supported.\n"
                        + "From file name: \"" + fromFileName.toString() + "\"\n"
                        + "To file name:   \"" + toFileName.toString() + "\"\n"
                        + "(Or some other rename error occurred)");
            }

            // The copy keeps the timestamp and refuses an existing target; the source is deleted
            // only after the copy has been verified.
            if (!copy(fromFileName.toString(), toFileName.toString(), false, true, throwOnFailure)) {
                return false;
            }

            if (!delete(fromFileName.toString(), throwOnFailure)) {
                if (throwOnFailure) {
                    throw new RuntimeException("The file \"" + fromFileName + "\" could not be deleted");
                } else {
                    return false;
                }
            }
        } else {
            if (fromFileName.exists()) {
                if (throwOnFailure) {
                    throw new RuntimeException("fromFileName.exists after rename\"" + fromFileName + "\"");
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public static void copy(String fromName, String toName) {
        copy(fromName, toName, false);
    }

    public static void copy(String fromName, String toName, boolean overwrite) {
        copy(fromName, toName, overwrite, true, true);
    }

    /**
     * Copies one regular file; the source must exist and must not be a directory. Equal names
     * fail, and so do names equal ignoring case on Windows, where they would be the same file. The
     * timestamp is optionally kept. On Linux, readable, writable and executable flags present on
     * the source are set on the target.
     */
    public static boolean copy(String fromName, String toName, boolean overwrite, boolean setLastModified, boolean throwOnFailure) {
        if (fromName.equals(toName)) {
            if (throwOnFailure) {
                throw new RuntimeException("ERROR: File names are equals \"" + fromName + "\" \"" + toName + "\"");
            } else {
                return false;
            }
        }

        File file = new File(fromName);
        if (fromName.toLowerCase().equals(toName.trim().toLowerCase()) && Util.isWindowsOS()) {
            if (throwOnFailure) {
                throw new RuntimeException("ERROR: File names in lower case are equal \"" + fromName + "\" \"" + toName + "\"");
            } else {
                return false;
            }
        }
        if (!file.exists()) {
            throw new RuntimeException("Internal error: From file \"" + file + "\" doesn't exist!");
        }

        if (file.isDirectory()) {
            throw new RuntimeException("From file \"" + file + "\" is a directory, and copying directories is not supported");
        }

        BufferedInputStream fromStream;
        try {
            fromStream = new BufferedInputStream(new FileInputStream(fromName));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        boolean copyResult = copy(fromStream, file.length(), toName, overwrite, throwOnFailure);

        if (!copyResult) {
            return copyResult;
        }

        if (setLastModified) {
            setLastModified(toName, file.lastModified());
        }

        if (Util.isLinuxOS()) {
            boolean readable = file.canRead();
            boolean writable = file.canWrite();
            boolean executable = file.canExecute();

            if (readable) {
                // Permissions are only ever granted here, never removed, and setReadable and
                // friends grant them to all users.
                if (!setReadable(toName, true, throwOnFailure)) {
                    return false;
                }
            }
            if (writable) {
                if (!setWritable(toName, true, throwOnFailure)) {
                    return false;
                }
            }
            if (executable) {
                if (!setExecutable(toName, true, throwOnFailure)) {
                    return false;
                }
            }
        }

        // The copy is verified byte by byte. A mismatch throws whatever throwOnFailure says.
        if (!compareFiles(fromName, toName)) {
            throw new RuntimeException("Internal error: The files are not equals!!!");
        }

        return copyResult;
    }

    /**
     * Pass as inLength when the source size is unknown; the progress maximum and the final length
     * check are then skipped.
     */
    public static final long COPY_IN_LENGTH_UNKNOWN = -1;

    /**
     * Streams fromStream into toName, creating the target directory and refusing an existing
     * target unless overwrite is set. The stream is closed here once copying is attempted, so
     * callers must not reuse it. A known inLength must equal the written file's length.
     */
    public static boolean copy(BufferedInputStream fromStream, long inLength, String toName, boolean overwrite, boolean throwOnFailure) {
        validateFileName(toName);

        String path = calculatePath(toName);

        File pathFile = new File(path);
        if (pathFile.toString().length() != 0) {
            mkdirs(pathFile, throwOnFailure);
        }

        if (exists(toName)) {
            if (!overwrite) {
                if (throwOnFailure) {
                    throw new RuntimeException("ERROR: To file already exists \"" + toName + "\"");
                } else {
                    return false;
                }
            }
        }

        try {
            ProgressState progressState = ProgressThreadData.createProgressState();
            if (progressState != null) {
                progressState.setName("Copying file " + toName);
                if (inLength != COPY_IN_LENGTH_UNKNOWN) {
                    progressState.setMaximum((int) inLength);
                }
                progressState.setUseUnits(true);
            }

            // A one-million-byte buffer. Progress advances by each chunk actually read, which can
            // be smaller.
            byte[] buffer = new byte[1000000];
            try (BufferedOutputStream toStream = new BufferedOutputStream(new FileOutputStream(toName))) {
                while (true) {
                    int readData = fromStream.read(buffer);
                    if (readData == -1) {
                        break;
                    }

                    toStream.write(buffer, 0, readData);
                    if (progressState != null) {
                        progressState.setCurrent(progressState.getCurrent() + readData);
                    }
                }
            }
            fromStream.close();
            ProgressThreadData.disposeProgressState(progressState);

            if (!exists(toName)) {
                throw new RuntimeException("Internal error: To file doesn't exist!");
            }

            File toFile = new File(toName);
            if (inLength != COPY_IN_LENGTH_UNKNOWN) {
                if (inLength != toFile.length()) {
                    throw new RuntimeException("Internal error: From and to file length are different: " + inLength + " " + toFile.length());
                }
            }

            return true;
        } catch (Exception e) {
            if (fromStream != null) {
                try {
                    fromStream.close();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            }
            if (throwOnFailure) {
                throw new RuntimeException(e);
            } else {
                System.out.println(e.getMessage());
                System.out.println("To file name: " + toName);
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void copyDirectoryTree(String dataDirectory, String outDirectory, boolean writeStatusMessage) {
        copyDirectoryTree(dataDirectory, outDirectory, writeStatusMessage, false);
    }

    public static void copyDirectoryTree(String dataDirectory, String outDirectory, boolean writeStatusMessage, boolean overwriteExistingFiles) {
        copyDirectoryTree(dataDirectory, outDirectory, writeStatusMessage, overwriteExistingFiles, true, true);
    }

    /**
     * Copies every file below dataDirectory to the same relative place below outDirectory. The
     * listing yields canonical paths, so dataDirectory must be given in that exact form, or the
     * prefix check throws. For "/src/" and "/src/a/b.txt", the target is outDirectory + "a/b.txt".
     * Stops at the first copy that returns false.
     */
    public static boolean copyDirectoryTree(String dataDirectory, String outDirectory, boolean writeStatusMessage, boolean overwriteExistingFiles,
            boolean setLastModified, boolean throwOnFailure) {
        List<String> allFiles = findAllFilesInDirectory(dataDirectory, true);
        for (String fileNameData : allFiles) {
            if (!fileNameData.startsWith(dataDirectory)) {
                throw new RuntimeException("Internal error");
            }
            String fileNameNoDirectory = fileNameData.substring(dataDirectory.length());
            String fileNameNew = outDirectory + fileNameNoDirectory;
            if (!copy(fileNameData, fileNameNew, overwriteExistingFiles, setLastModified, throwOnFailure)) {
                return false;
            }
            if (writeStatusMessage) {
                System.out.println("File copied from \"" + fileNameData + "\" to \"" + fileNameNew + "\"");
            }
        }
        return true;
    }

    public static void delete(String fileName) {
        delete(fileName, true);
    }

    /**
     * A missing file is a failure here, not a no-op. File.delete is used, so only files and empty
     * directories can be removed.
     */
    public static boolean delete(String fileName, boolean throwOnFailure) {
        if (!FileUtil.exists(fileName)) {
            if (throwOnFailure) {
                throw new RuntimeException("File \"" + fileName + "\" doesn't exist");
            } else {
                return false;
            }
        }

        File file = new File(fileName);

        if (!file.delete()) {
            if (throwOnFailure) {
                throw new RuntimeException("Delete of \"" + fileName + "\" failed");
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Result of deleteDirectoryTree. The lists stay null until something is deleted, and failed
     * marks that the run stopped early.
     */
    public static class DeleteDirectoryData {

        public List<String> filesDeleted;
        public List<String> directoriesDeleted;
        public boolean failed;

        @Override
        public String toString() {
            String result = "";
            if (filesDeleted != null) {
                if (filesDeleted.size() > 0) {
                    result = "Files: " + filesDeleted;
                }
            }
            if (directoriesDeleted != null) {
                if (directoriesDeleted.size() > 0) {
                    if (result.length() > 0) {
                        result += "\n";
                    }
                    // A trailing newline follows the directory list; the "Failed" line is
                    // separated from earlier text by a newline.
                    result += "Directories: " + directoriesDeleted + "\n";
                }
            }
            if (failed) {
                if (result.length() > 0) {
                    result += "\n";
                }
                result += "Failed";
            }

            return result;
        }
    }

    public static DeleteDirectoryData deleteDirectoryTree(String path, boolean writeStatusMessage) {
        return deleteDirectoryTree(path, writeStatusMessage, true);
    }

    /**
     * Deletes all files first, then subdirectories, then the root itself. The first failure ends
     * the run and leaves the rest in place. With throwOnFailure true, delete throws instead, and
     * no data is returned.
     */
    public static DeleteDirectoryData deleteDirectoryTree(String path, boolean writeStatusMessage, boolean throwOnFailure) {
        DeleteDirectoryData data = new DeleteDirectoryData();

        List<String> allFiles = findAllFilesInDirectory(path, true);
        for (String fileName : allFiles) {
            if (!delete(fileName, throwOnFailure)) {
                data.failed = true;
                if (writeStatusMessage) {
                    System.out.println("Deletion of the file \"" + fileName + "\" failed");
                }
                return data;
            } else {
                if (data.filesDeleted == null) {
                    data.filesDeleted = new ArrayList<>();
                }
                data.filesDeleted.add(fileName);

                if (writeStatusMessage) {
                    System.out.println("The file \"" + fileName + "\" was deleted");
                }
            }
        }

        List<String> allDirectories = findAllDirectoriesInDirectoryAsList(path, true);
        // Deepest directories first
        Collections.sort(allDirectories, new Comparator<String>() {

            @Override
            public int compare(String dir1, String dir2) {
                return dir2.length() - dir1.length();
            }
        });

        for (String directory : allDirectories) {
            if (!deleteDirectory(data, directory, writeStatusMessage, throwOnFailure)) {
                return data;
            }
        }

        // The root's own deletion result is recorded in data but does not change the return.
        deleteDirectory(data, path, writeStatusMessage, throwOnFailure);

        return data;
    }

    private static boolean deleteDirectory(DeleteDirectoryData data, String path, boolean writeStatusMessage, boolean throwOnFailure) {
        if (!delete(path, throwOnFailure)) {
            data.failed = true;
            if (writeStatusMessage) {
                System.out.println("Deletion of the directory \"" + path + "\" failed");
            }
            return false;
        } else {
            if (data.directoriesDeleted == null) {
                data.directoriesDeleted = new ArrayList<>();
            }
            data.directoriesDeleted.add(path);

            if (writeStatusMessage) {
                System.out.println("The directory \"" + path + "\" was deleted");
            }
        }
        return true;
    }

    /**
     * Node of a directory listing. fullName ends with a separator for subdirectories, and
     * subdirectories is null when no matching entry was found.
     */
    public static class DirectoryTree {

        public String name;
        public String fullName;
        public List<DirectoryTree> subdirectories;

        @Override
        public String toString() {
            return fullName;
        }
    }

    public static List<String> findAllDirectoriesInDirectoryAsList(String path, boolean recursive) {
        return findAllDirectoriesInDirectoryAsList(path, recursive, null);
    }

    public static List<String> findAllDirectoriesInDirectoryAsList(String path, boolean recursive, List<String> dirNamesToExclude) {
        return findAllDirectoriesInDirectoryAsList(path, recursive, dirNamesToExclude, null);
    }

    /**
     * Flattens the tree depth-first, each directory before its children. The starting directory
     * itself is not included. A missing root gives an empty list.
     */
    public static List<String> findAllDirectoriesInDirectoryAsList(String path, boolean recursive, List<String> dirNamesToExclude, String progressName) {
        DirectoryTree tree = findAllDirectoriesInDirectory(path, recursive, true, dirNamesToExclude, progressName);

        ArrayList<String> list = new ArrayList<>();

        addDirectoryTree(list, tree);

        return list;
    }

    /**
     * Both a null tree (missing root) and a leaf are simply skipped.
     */
    private static void addDirectoryTree(ArrayList<String> list, DirectoryTree tree) {
        if (tree == null) {
            return;
        }
        if (tree.subdirectories == null) {
            return;
        }

        for (DirectoryTree next : tree.subdirectories) {
            list.add(next.fullName);
            addDirectoryTree(list, next);
        }
    }

    public static DirectoryTree findAllDirectoriesInDirectory(String path, boolean recursive) {
        return findAllDirectoriesInDirectory(path, recursive, true, null);
    }

    public static DirectoryTree findAllDirectoriesInDirectory(String path, boolean recursive, List<String> dirNamesToExclude) {
        return findAllDirectoriesInDirectory(path, recursive, true, dirNamesToExclude);
    }

    public static DirectoryTree findAllDirectoriesInDirectory(String path, boolean recursive, boolean caseSensitive, List<String> dirNamesToExclude) {
        return findAllDirectoriesInDirectory(path, recursive, caseSensitive, dirNamesToExclude, null);
    }

    /**
     * Splits a trailing wildcard off the path with calculateFilter, so "/data/a*" lists
     * directories matching "a*" in "/data/". Returns null when the base path does not exist.
     */
    public static DirectoryTree findAllDirectoriesInDirectory(String path, boolean recursive, boolean caseSensitive, List<String> dirNamesToExclude,
            String progressName) {

        ProgressState progressState = ProgressThreadData.createProgressState();
        if (progressState != null) {
            if (progressName == null) {
                progressState.setName("Finding directories in directory " + path);
            } else {
                progressState.setName(progressName);
            }
        }

        FilterData filterData = calculateFilter(path, caseSensitive);
        path = filterData.path;

        DirectoryTree directoryTree;
        File rootFile = new File(path);
        if (!rootFile.exists()) {
            directoryTree = null;
        } else {
            directoryTree = findAllDirectoriesInDirectory(path, filterData.filter, recursive, caseSensitive, dirNamesToExclude, progressState);
        }

        ProgressThreadData.disposeProgressState(progressState);
        return directoryTree;
    }

    /**
     * Lists one level and keeps only directories whose names match the filter and are not
     * excluded. The filter applies again at each deeper level. Each child is recursed into (with
     * its own progress state) or recorded as a leaf. Children are sorted by full path.
     */
    private static DirectoryTree findAllDirectoriesInDirectory(String path, String filter, boolean recursive, boolean caseSensitive,
            List<String> dirNamesToExclude, ProgressState progressState) {
        File file = new File(path);
        File[] fileList = file.listFiles((FileFilter) null);

        DirectoryTree directoryTree = new DirectoryTree();
        directoryTree.name = calculateLastDirectoryName(path);
        directoryTree.fullName = path;

        if (fileList == null) {
            return directoryTree;
        }

        if (progressState != null) {
            progressState.setMaximum(fileList.length);
        }
        for (int i = 0; i < fileList.length; i++) {
            if (progressState != null) {
                progressState.incCurrent();
            }

            if (!fileList[i].isDirectory()) {
                continue;
            }

            if (StringUtil.doesStringMatchWildcard(fileList[i].getName(), filter, false)) {
                // The list is created on the first match, before exclusion, so a directory whose
                // matches are all excluded gets an empty, non-null list.
                if (directoryTree.subdirectories == null) {
                    directoryTree.subdirectories = new ArrayList<>();
                }

                // Exclusion is a prefix test on the absolute path with a trailing separator, which
                // also skips everything below an excluded directory.
                String fullSubPathName = fileList[i].getAbsolutePath() + File.separator;

                if (excludeDirectory(dirNamesToExclude, fullSubPathName, caseSensitive)) {
                    continue;
                }
                DirectoryTree subTree;
                if (recursive) {
                    ProgressState progressStateNew = null;
                    if (progressState != null) {
                        progressStateNew = ProgressThreadData.createProgressState();

                        progressStateNew.setName(calculateLastDirectoryNameNoIO(fullSubPathName));
                    }
                    subTree = findAllDirectoriesInDirectory(fullSubPathName, filter, recursive, caseSensitive, dirNamesToExclude, progressStateNew);
                    ProgressThreadData.disposeProgressState(progressStateNew);
                } else {
                    subTree = new DirectoryTree();
                    subTree.name = calculateLastDirectoryName(fullSubPathName);

                    subTree.fullName = fullSubPathName;
                }
                directoryTree.subdirectories.add(subTree);
            }
        }

        if (directoryTree.subdirectories != null) {
            Collections.sort(directoryTree.subdirectories, new Comparator<DirectoryTree>() {

                @Override
                public int compare(DirectoryTree o1, DirectoryTree o2) {
                    return o1.fullName.compareTo(o2.fullName);
                }
            });
        }

        return directoryTree;
    }

    public static List<String> findAllFilesInDirectory(String path, boolean recursive) {
        return findAllFilesInDirectory(path, recursive, false);
    }

    public static List<String> findAllFilesInDirectory(String path, boolean recursive, boolean caseSensitive) {
        return findAllFilesInDirectory(path, recursive, caseSensitive, null);
    }

    public static List<String> findAllFilesInDirectory(String path, boolean recursive, List<String> pathsToExclude) {
        return findAllFilesInDirectory(path, recursive, false, pathsToExclude);
    }

    public static List<String> findAllFilesInDirectory(String path, boolean recursive, boolean caseSensitive, List<String> pathsToExclude) {
        return findAllFilesInDirectory(path, recursive, caseSensitive, pathsToExclude, null);
    }

    /**
     * Collects matching regular files, as canonical paths, below path (path may end in a wildcard
     * such as "*.txt"). The result is sorted case-insensitively; a null path throws.
     */
    public static List<String> findAllFilesInDirectory(String path, boolean recursive, boolean caseSensitive, List<String> pathsToExclude,
            String progressName) {
        if (path == null) {
            throw new NullPointerException("path == null");
        }

        List<String> fileNames = new ArrayList<>();

        ProgressState progressState = ProgressThreadData.createProgressState();
        if (progressState != null) {
            if (progressName == null) {
                progressState.setName("Finding files in path " + path);
            } else {
                progressState.setName(progressName);
            }
        }

        findAllFilesInDirectory(fileNames, path, recursive, caseSensitive, pathsToExclude, progressState);
        ProgressThreadData.disposeProgressState(progressState);

        Util.sortStringListCaseInsensitiveOrder(fileNames);
        return fileNames;
    }

    /**
     * Relative exclude entries are resolved against the listing's base directory, and get a
     * trailing separator, before the walk starts.
     */
    private static void findAllFilesInDirectory(Collection<String> fileNames, String path, boolean recursive, boolean caseSensitive,
            List<String> pathsToExclude, ProgressState progressState) {
        FilterData filterData = calculateFilter(path, caseSensitive);

        List<String> pathsToExcludeAbsolute = null;
        if (pathsToExclude != null) {
            pathsToExcludeAbsolute = new ArrayList<>();
            for (String fileName : pathsToExclude) {
                if (!FileUtil.isAbsolute(fileName)) {
                    fileName = FileUtil.calculateAbsolutePath(filterData.path, fileName);
                }
                pathsToExcludeAbsolute.add(fileName);
            }
        }

        findAllFilesInDirectoryLocal(fileNames, filterData.path, filterData.filter, recursive, caseSensitive, pathsToExcludeAbsolute, progressState);
    }

    /**
     * A base directory plus a wildcard pattern for the entries inside it; toString rebuilds the
     * combined form.
     */
    public static class FilterData {

        public String path;
        public String filter;

        @Override
        public String toString() {
            return path + (path.endsWith(File.separator) ? "" : File.separator) + filter;
        }
    }

    public static FilterData calculateFilter(String path, boolean caseSensitive) {

        if (path.equals("") || path.equals(".")) {
            path = "." + File.separator;
        }
        File file = new File(path);
        String filter = "";
        if (!path.endsWith(File.separator)) {
            if (!file.exists() || !file.isDirectory()) {
                filter = file.getName();
                if (file.isFile() || !filter.equals("")) {
                    File fileParent = file.getParentFile();
                    if (fileParent != null) {
                        path = fileParent.getPath() + File.separator;
                    } else {
                        path = ".";
                    }
                }
            }
        }
        if (filter.equals("")) {
            filter = "*";
        }
        if (!caseSensitive) {
            filter = filter.toLowerCase();
        }

        FilterData filterData = new FilterData();
        filterData.path = path;
        filterData.filter = filter;

        return filterData;
    }

    /**
     * True when the path starts with any exclude entry, ignoring case unless caseSensitive. An
     * empty or null list excludes nothing.
     */
    private static boolean excludeDirectory(List<String> pathsToExcludeAbsolute, String fileName, boolean caseSensitive) {
        if (pathsToExcludeAbsolute == null || pathsToExcludeAbsolute.size() == 0) {
            return false;
        }

        if (!caseSensitive) {
            fileName = fileName.toLowerCase();
        }
        for (String path : pathsToExcludeAbsolute) {
            if (!caseSensitive) {
                path = path.toLowerCase();
            }

            if (fileName.startsWith(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A directory that cannot be listed (missing or unreadable) contributes nothing. File names
     * are lowercased before matching when the filter was lowercased, so the comparison is
     * case-insensitive.
     */
    private static void findAllFilesInDirectoryLocal(Collection<String> fileNames, String path, String filter, boolean recursive, boolean caseSensitive,
            List<String> pathsToExcludeAbsolute, ProgressState progressState) {
        File[] fileList;

        File file = new File(path);
        fileList = file.listFiles((FileFilter) null);
        if (fileList == null) {
            return;
        }

        if (progressState != null) {
            progressState.setMaximum(fileList.length);
        }
        for (int i = 0; i < fileList.length; i++) {
            if (progressState != null) {
                progressState.incCurrent();
            }

            if (fileList[i].isFile()) {
                String fileNameTemp = fileList[i].getName();
                if (!caseSensitive) {
                    fileNameTemp = fileNameTemp.toLowerCase();
                }

                if (StringUtil.doesStringMatchWildcard(fileNameTemp, filter, false)) {
                    try {
                        fileNames.add(fileList[i].getCanonicalPath());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // The exclusion test runs for every entry; only directories are then recursed into.
            String fullSubPathName = fileList[i].getAbsolutePath() + File.separator;
            if (excludeDirectory(pathsToExcludeAbsolute, fullSubPathName, caseSensitive)) {
                continue;
            }

            if (recursive && fileList[i].isDirectory()) {
                ProgressState progressStateNew = null;
                if (progressState != null) {
                    progressStateNew = ProgressThreadData.createProgressState();
                    progressStateNew.setName(calculateLastDirectoryNameNoIO(fullSubPathName));
                }
                findAllFilesInDirectoryLocal(fileNames, fullSubPathName, filter, recursive, caseSensitive, pathsToExcludeAbsolute, progressStateNew);
                ProgressThreadData.disposeProgressState(progressStateNew);
            }
        }
    }

    public static boolean isSymbolicLink(String fileName) {
        return Files.isSymbolicLink(Paths.get(fileName));
    }

    /**
     * Depth-first search that returns on the first regular file, so a tree containing only empty
     * directories gives false.
     */
    public static boolean doesDirectoryContainAFile(String path) {
        File[] fileList;

        File file = new File(path);
        fileList = file.listFiles((FileFilter) null);
        if (fileList == null) {
            return false;
        }

        int maxExclusive = fileList.length;
        for (int i = 0; i < maxExclusive; i++) {
            if (fileList[i].isFile()) {
                return true;
            }
            if (fileList[i].isDirectory()) {
                String fullSubPathName = fileList[i].getAbsolutePath() + File.separator;
                if (doesDirectoryContainAFile(fullSubPathName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when both files exist and are byte-for-byte equal, which compareFilesEqualsBytes
     * reports as a non-negative count.
     */
    public static boolean compareFiles(String name1, String name2) {
        return compareFilesEqualsBytes(name1, name2) >= 0;
    }
    /**
     * Returned when a file cannot be opened or read. It has the same value a mismatch in the very
     * first byte yields.
     */
    public static final long COMPARE_ERROR = -1;

    /**
     * For equal files, returns their length in bytes. Otherwise returns the negative of the
     * 1-based position where they diverge, in the -(matched + k) form. A mismatch at index 4 of
     * the first chunk gives -5, and a shorter second file of 10 bytes gives -11.
     */
    public static long compareFilesEqualsBytes(String name1, String name2) {
        try {
            BufferedInputStream in1 = null;
            try {
                in1 = new BufferedInputStream(new FileInputStream(name1));
            } catch (FileNotFoundException e) {
                return COMPARE_ERROR;
            }

            BufferedInputStream in2 = null;
            try {
                in2 = new BufferedInputStream(new FileInputStream(name2));
            } catch (FileNotFoundException e) {
                in1.close();
                return COMPARE_ERROR;
            }

            long result = 0;

            boolean equals = true;

            int bufferSize = 10000;
            byte[] buffer1 = new byte[bufferSize];
            byte[] buffer2 = new byte[bufferSize];

            ProgressState progressState = ProgressThreadData.createProgressState();

            if (progressState != null) {
                progressState.setName("Comparing files " + name1 + " and " + name2);
                progressState.setMaximum((int) size(name1));
                progressState.setUseUnits(true);
            }

            while (true) {
                int readLength1 = in1.read(buffer1);
                if (readLength1 == -1) {
                    // The first file is exhausted; one more byte from the second means it is
                    // longer, and the result marks the position right after the common part.
                    if (in2.read() != -1) {
                        result = -(result + 1);
                    }
                    break;
                }

                int readLength2 = in2.read(buffer2);
                if (readLength2 == -1) {
                    result = -(result + 1);
                    break;
                }
                // Chunk lengths normally match for plain file streams. When they do not, the
                // divergence is reported at the shorter chunk's end.
                if (readLength1 != readLength2) {
                    result = -(result + Math.min(readLength1, readLength2));
                    break;
                }

                for (int i = 0; i < readLength1; i++) {
                    if (buffer1[i] != buffer2[i]) {
                        result = -(result + (i + 1));
                        equals = false;
                        break;
                    }
                }
                if (equals) {
                    result += readLength1;
                    if (progressState != null) {
                        progressState.setCurrent(progressState.getCurrent() + readLength1);
                    }
                }
                if (!equals) {
                    break;
                }
            }

            in1.close();
            in2.close();
            ProgressThreadData.disposeProgressState(progressState);
            return result;
        } catch (IOException e) {
            return COMPARE_ERROR;
        }
    }

    public static boolean getReadable(String fileName) {
        File file = new File(fileName);
        return file.canRead();
    }

    public static void setReadable(String fileName, boolean readable) {
        setReadable(fileName, readable, true);
    }

    /**
     * Only Linux and Mac change the flag (for all users, since ownerOnly is false). Other systems
     * return true without doing anything.
     */
    public static boolean setReadable(String fileName, boolean readable, boolean throwOnFailure) {
        if (Util.getOSType() == Util.OsType.LINUX || (Util.getOSType() == Util.OsType.MAC)) {
            File file = new File(fileName);
            boolean result = file.setReadable(readable, false);
            if (!result) {
                if (throwOnFailure) {
                    throw new RuntimeException("setReadable failed for file \"" + fileName + "\"");
                } else {
                    return false;
                }
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Returns the nearest existing directory, with a trailing separator. An existing file gives
     * its directory. For "/a/b/c/new.txt" when only "/a/" exists, the walk goes "/a/b/c/",
     * "/a/b/", then "/a/".
     */
    public static String findExistingParent(String path) {
        path = calculateAbsoluteFileName(path);

        if (exists(path)) {
            if (!isDirectory(path)) {
                return calculatePath(path);
            }
        }

        boolean first = true;
        while (!exists(path)) {
            if (path.length() == 0) {
                break;
            }
            // The first step takes the name's directory, which may be a file name. After that,
            // calculateParentPathFromPath climbs one separator-terminated level at a time.
            if (first) {
                first = false;
                path = calculatePath(path);
            } else {
                path = calculateParentPathFromPath(path);
            }
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    /**
     * On Windows, writability is tested by actually creating a file. Elsewhere, canWrite is
     * checked on the nearest existing directory. For an existing file this means its directory,
     * not the file itself.
     */
    public static boolean getWritable(String fileName) {
        if (Util.isWindowsOS()) {
            return checkWriteAccess(fileName);
        }
        fileName = findExistingParent(fileName);
        File file = new File(fileName);
        return file.canWrite();
    }

    public static void setWritable(String fileName, boolean writable) {
        setWritable(fileName, writable, true);
    }

    public static boolean setWritable(String fileName, boolean writable, boolean throwOnFailure) {
        if (Util.getOSType() == Util.OsType.LINUX || (Util.getOSType() == Util.OsType.MAC)) {
            File file = new File(fileName);
            boolean result = file.setWritable(writable, false);
            if (!result) {
                if (throwOnFailure) {
                    throw new RuntimeException("setWritable failed for file \"" + fileName + "\"");
                } else {
                    return false;
                }
            }
            return result;
        } else {
            return true;
        }
    }

    public static boolean getExecutable(String fileName) {
        File file = new File(fileName);
        return file.canExecute();
    }

    public static void setExecutable(String fileName, boolean executable) {
        setExecutable(fileName, executable, true);
    }

    public static boolean setExecutable(String fileName, boolean executable, boolean throwOnFailure) {
        if (Util.getOSType() == Util.OsType.LINUX || (Util.getOSType() == Util.OsType.MAC)) {
            File file = new File(fileName);
            boolean result = file.setExecutable(executable, false);
            if (!result) {
                if (throwOnFailure) {
                    throw new RuntimeException("setExecutable failed for file \"" + fileName + "\"");
                } else {
                    return false;
                }
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * File.getFreeSpace gives 0 for a path that does not exist, so the query moves up through
     * parent directories until it reaches an existing one or a non-zero answer. On Windows, a
     * relative "." form of the name is tried first.
     */
    public static long getFreeSpace(String fileName) {
        File file = new File(fileName);
        long result = file.getFreeSpace();

        if (Util.isWindowsOS()) {
            if (result == 0) {
                if (!file.exists()) {
                    file = new File("." + File.separator + fileName);
                    result = file.getFreeSpace();
                }
            }
            while (result == 0) {
                if (file.exists()) {
                    break;
                }
                file = file.getParentFile();
                if (file == null) {
                    break;
                }
                result = file.getFreeSpace();
            }
        }
        if (Util.isLinuxOS()) {
            while (result == 0) {
                if (file == null) {
                    break;
                }
                if (file.exists()) {
                    break;
                }
                file = file.getParentFile();
                if (file == null) {
                    break;
                }
                result = file.getFreeSpace();
            }
        }
        return result;
    }

    /**
     * Proves write access by creating and deleting a temp file in the nearest existing directory.
     * Failing to create the file gives false, while a file that appears or lingers unexpectedly
     * throws.
     */
    public static boolean checkWriteAccess(String path) {
        path = findExistingParent(path);

        String fileName;
        try {
            fileName = createTempFile(path, "Temp file - FileUtil - checkWriteAccess - ", ".txt");
        } catch (Exception e) {
            return false;
        }

        if (!exists(fileName)) {
            throw new RuntimeException("The file doesn't exist, after a creation has been attempted");
        }

        delete(fileName);

        if (exists(fileName)) {
            throw new RuntimeException("The file exists after it has been attempted to be deleted");
        }
        return true;
    }

    /**
     * Holds an exclusive FileLock together with the stream and channel it came from. valid
     * switches off at the first release. Explicit release throws if repeated, while close() and
     * finalize() quietly ignore an already released lock.
     */
    public static class LockFile implements AutoCloseable {

        private String lockFileName;
        private FileOutputStream fileOutputStream;
        private FileChannel channel;
        private FileLock lock;

        private boolean valid;

        public LockFile(String lockFileName, FileOutputStream fileOutputStream, FileChannel channel, FileLock lock) {
            this.lockFileName = lockFileName;
            this.fileOutputStream = fileOutputStream;
            this.channel = channel;
            this.lock = lock;

            valid = true;
        }

        public synchronized void releaseLockAndDeleteLockFile() {
            releaseLockAndDeleteLockFile(true, null);
        }

        private synchronized void releaseLockAndDeleteLockFile(boolean throwOnFailure, String closedBy) {
            try {
                if (!valid) {
                    if (throwOnFailure) {
                        throw new RuntimeException("!valid " + this);
                    } else {
                        return;
                    }
                }

                valid = false;

                if (closedBy != null) {
                    Util.printMessageWithSourceLine("Closed by: " + closedBy);
                }

                // Off Windows, the lock file is deleted while the lock is still held, so no other
                // process can lock the old file between unlock and delete.
                if (!Util.isWindowsOS()) {
                    if (!FileUtil.exists(this.lockFileName)) {
                        if (throwOnFailure) {
                            throw new RuntimeException("Lock file \"" + this.lockFileName + "\" doesn't exist as it should");
                        }
                    } else {
                        FileUtil.delete(this.lockFileName);
                    }
                }
                // The lock, channel and stream are closed in that order; the lock belongs to the
                // channel, and the channel to the stream.
                this.lock.close();
                this.channel.close();
                this.fileOutputStream.close();

                // On Windows the lock file can only be deleted after the stream is closed
                if (Util.isWindowsOS()) {
                    if (FileUtil.exists(this.lockFileName)) {
                        if (!FileUtil.delete(this.lockFileName, false)) {
                            System.out.println("WARNING: Deletion of lock file failed");
                        }
                    }
                }

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Also requires the lock file to still exist, so an externally deleted lock file counts as
         * lost.
         */
        public boolean isValid() {
            return valid && FileUtil.exists(lockFileName);
        }

        @Override
        public void close() throws Exception {
            releaseLockAndDeleteLockFile(false, "close");
        }

        @Override
        protected void finalize() throws Throwable {
            releaseLockAndDeleteLockFile(false, "finalize");
        }

        @Override
        public String toString() {
            return "Write lock on \"" + lockFileName + "\"" + (valid ? "" : " NOT VALID");
        }
    }

    public static LockFile createLockFile(String lockFileName) {
        return createLockFile(lockFileName, true);
    }

    /**
     * Opening a FileOutputStream creates or truncates the file, and tryLock then takes an
     * exclusive lock without waiting. A lock held by another process yields null. An
     * OverlappingFileLockException from a lock held within this JVM is also treated as failure.
     */
    public static LockFile createLockFile(String lockFileName, boolean throwOnFailure) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(lockFileName);
            FileChannel channel = fileOutputStream.getChannel();
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (throwOnFailure) {
                    throw new RuntimeException("Write lock on file \"" + lockFileName + "\" couldn't be achieved");
                } else {
                    return null;
                }
            } else {
                return new LockFile(lockFileName, fileOutputStream, channel, lock);
            }
        } catch (OverlappingFileLockException e2) {
            return null;
        } catch (IOException e) {
            if (throwOnFailure) {
                throw new RuntimeException(e);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first number above numberTemp whose numbered name is free. Starting from 0 with
     * "~ 1 ~" taken, it returns 2. The name itself is not reserved.
     */
    public static int findAvailableFileName(String path, String basicFileName, int numberTemp) {
        String newFileName;
        while (true) {
            numberTemp++;
            newFileName = calculateNumberedFileName(path, basicFileName, numberTemp);
            if (!new File(newFileName).exists()) {
                break;
            }
        }
        return numberTemp;
    }

    /**
     * Runs at minimum priority in a new thread so the caller is not delayed. For each name,
     * leftover files matching "Temp file - * - *<ext>" in its directory are reported in a warning,
     * and the directory is opened.
     */
    public static void checkForTempFiles(final List<String> nameList) {
        // Check in a background thread
        Thread t = new Thread() {

            @Override
            public void run() {

                for (String name : nameList) {
                    name = new File(name).getAbsoluteFile().toString();
                    String path = calculatePath(name);
                    final String extension = calculateExtension(name);

                    String[] list = new File(path).list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String fileName) {
                            if (StringUtil.doesStringMatchMultiWildcard(fileName, "Temp file - * - *" + extension, false)) {
                                return true;
                            }
                            return false;
                        }
                    });

                    if (list != null && list.length > 0) {
                        GUIUtil.showWarning("Temp files: " + Arrays.toString(list));

                        Util.openDirectory(path);
                    }
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Appends a number from MathUtil.randomNumber(1000 * 1000) to the prefix and retries on a name
     * collision. After 102 taken names it gives up. An IOException (missing directory or a
     * character the file system refuses) throws at once. path must end with a separator, as it is
     * concatenated directly.
     */
    public static String createTempFile(String path, String prefix, String extension) {
        int count = 0;
        while (true) {
            File file = new File(path + prefix + MathUtil.randomNumber(1000 * 1000) + extension);
            try {
                if (file.createNewFile()) {
                    return file.toString();
                }
            } catch (IOException e) {
                throw new RuntimeException("createTempFile(Path: \"" + path + "\", prefix: \"" + prefix + "\", \", postfix: \"" + extension
                        + "\")", e);
            }
            if (count > 100) {
                throw new RuntimeException("count > 100 => createTempFile(Path: \"" + path + "\", prefix: \"" + prefix + "\", \", postfix: \""
                        + extension + "\")" + " failed");
            }
            count++;
        }
    }

    public static final String DEFAULT_TEMP_FILE_PREFIX = "Temp file - ";

    /**
     * Searches TEMP, TMPDIR and P_tmpdir in that order, then falls back to the per-OS constants.
     * The result ends with a separator.
     */
    public static String getTempPath() {
        String result = System.getenv("TEMP");
        if (result != null) {
            result += File.separator;
        } else {
            result = System.getenv("TMPDIR");

            if (result == null) {
                result = System.getenv("P_tmpdir");
                if (result == null) {
                    switch (Util.getOSType()) {
                        case WINDOWS:
                            result = WINDOWS_TEMP_PATH;
                            break;
                        case LINUX:
                            result = LINUX_TEMP_PATH;
                            break;
                        case MAC:
                            result = MAC_TEMP_PATH;
                            break;
                        default:
                            throw new RuntimeException("Unknown OS type: " + Util.getOSType());
                    }
                }
            }
        }

        return addDirectorySeparatorToPath(result);
    }

    /**
     * The JVM working directory with a trailing separator, which relative names are resolved
     * against in calculateAbsoluteFileName.
     */
    public static String currentPath() {
        return System.getProperty("user.dir") + File.separatorChar;
    }

    public static String getInstallationPath() {
        switch (Util.getOSType()) {
            case WINDOWS: {
                // The 32-bit program directory is preferred when the environment defines it, then
                // the default one, and finally a fixed fallback.
                String system = System.getenv("PROGRAMFILES(X86)");
                if (system != null) {
                    return system + "\\";
                }

                system = System.getenv("PROGRAMFILES");
                if (system != null) {
                    return system + "\\";
                }

                return "C:\\Programs\\";
            }
            case LINUX:
                return "/opt/";
            case MAC:
                return "/opt/";
            default:
                throw new RuntimeException("Unknown OS type: " + Util.getOSType());
        }
    }

    public static boolean fileContainsText(String fileName, String text) {
        return fileContainsText(fileName, text, null);
    }

    /**
     * A missing file gives false, and empty search text gives true without reading. Matching is
     * done character by character on the decoded text; the partial-match position carries over
     * between 100000-character chunks.
     */
    public static boolean fileContainsText(String fileName, String text, String encoding) {
        if (!FileUtil.exists(fileName)) {
            return false;
        }
        if (text.length() == 0) {
            return true;
        }

        boolean contains = false;
        try {
            BufferedReader reader = FileUtil.createBufferedReader(fileName, encoding);

            char[] readBuffer = new char[100000];
            int textPos = 0;
            while (true) {
                int count = reader.read(readBuffer);

                if (count == -1) {
                    break;
                }

                for (int i = 0; i < count; i++) {
                    char readChar = readBuffer[i];

                    // On a mismatch the scan goes back to one character after where the partial
                    // match began. In "aaab" searching "aab", the mismatch at index 2 restarts at
                    // index 1, where the match then succeeds. The restart is clamped to the start
                    // of the current buffer.
                    char textChar = text.charAt(textPos);
                    if (readChar == textChar) {
                        textPos++;
                        if (textPos == text.length()) {
                            contains = true;
                            break;
                        }
                    } else {
                        // Restart the match one character after where the partial match began
                        i -= textPos;
                        if (i < 0) {
                            i = -1;
                        }
                        textPos = 0;
                    }
                }

                if (contains) {
                    break;
                }
            }

            reader.close();

            return contains;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Properties.load on a stream reads ISO-8859-1. Each key becomes a system property only if it
     * is not already set, so values given on the command line win over the file.
     */
    public static void loadPropertiesFromFile(String fileName) {
        FileInputStream conff = null;

        try {
            conff = new FileInputStream(fileName);

            Properties proper = new Properties();
            proper.load(conff);

            Enumeration<?> set = proper.propertyNames();

            while (set.hasMoreElements()) {
                String names = (String) set.nextElement();
                String old = System.getProperty(names, null);
                if (old == null) {
                    System.setProperty(names, (String) proper.get(names));
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (conff != null) {
                try {
                    conff.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static Properties loadPropertyFile(String fileName) {
        return loadPropertyFile(fileName, null);
    }

    /**
     * Reads through createBufferedReader, so a named encoding is honoured and a null one means the
     * platform default.
     */
    public static Properties loadPropertyFile(String fileName, String encoding) {

        BufferedReader inproperty = FileUtil.createBufferedReader(fileName, encoding);

        Properties proper = new Properties();
        try {
            proper.load(inproperty);
            inproperty.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return proper;
    }
}
