/*
 * Static logging facility in which every log call funnels into the synchronized logLine. logLine
 * drops entries below the current level, then builds one text entry from a timestamp, a
 * type-specific phrase and the caller's stack flattened with a newline marker. It hands that entry
 * to any registered ActionListeners and, when file logging is on, appends it to logFileName.
 * Exception logging goes through ExceptionData and uses its captured time string. The level, file
 * settings and listener list are static, so logFileName must be set before logging while logToFile
 * is true; getLog reads that same file back as lines.
 */
package norvinia.exception;

import norvinia.DateUtil;
import norvinia.FileUtil;
import norvinia.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Write on the log with:
 * MyLog.logInfo
 * MyLog.logWarning
 * MyLog.logError
 * MyLog.logException
 * <p/>
 * The log file name is configed with MyLog.logFileName = "C:/temp/MyLog.log"
 * <p/>
 * Unhandled exceptions can be recorded into the log by installing a MyUncaughtExceptionHandler
 * with the method Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler);
 */
public class MyLog {
    /**
     * Levels are compared numerically in logLine, and any type below logLevel returns early; e.g.
     * with logLevel WARNING (2), INFO (1) and CHECKPOINT (0) calls write nothing.
     */
    public static final int ERROR = 3;
    public static final int WARNING = 2;
    public static final int INFO = 1;
    public static final int CHECKPOINT = 0;

    /**
     * Replaces line breaks in the flattened stack text so the stack part of an entry does not span
     * several lines in the file.
     */
    public static final String NEWLINE_REPLACEMENT = "<newline>";

    /**
     * Has no default; logLine throws when file logging is on and this is null, and getLog throws
     * on null regardless of logToFile.
     */
    public static String logFileName;

    public static String logFileEncoding = "UTF-8";

    /**
     * Null whenever no listener is registered: addActionListener creates it, and
     * removeActionListener sets it back to null when it empties, which is the only check logLine
     * makes before notifying.
     */
    private static ArrayList<ActionListener> actionListeners;
    private static boolean logToFile = true;
    private static int logLevel = MyLog.CHECKPOINT;

    /**
     * false = do not write the log to the file
     * true = write the log to the file (default)
     * <p/>
     * Registered action listeners are still notified when this is false
     *
     * @param b
     */
    public static void setLogToFile(boolean b) {
        logToFile = b;
    }

    public static boolean getLogToFile() {
        return logToFile;
    }

    /**
     * Change the log level:
     * <p/>
     * MyLog.ERROR
     * MyLog.WARNING
     * MyLog.INFO
     * MyLog.CHECKPOINT
     * <p/>
     * Default is MyLog.CHECKPOINT
     *
     * @param type
     */
    public static void setLogLevel(int type) {
        logLevel = type;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void logLine(String str, int type) {
        // Uses the same pop count of 4 that the public helpers below pass, with the current time.
        logLine(str, type, 4, null);
    }

    /**
     * Synchronized on the class, the same lock as addActionListener and removeActionListener, so
     * entries from different threads are built, sent to listeners and written one at a time;
     * listeners run inside that lock on the logging thread.
     */
    public static synchronized void logLine(String str, int type, int pop, String timeStr) {
        if (type < logLevel) {
            return;
        }
        // A caller-supplied time string (as passed for exceptions) replaces the current time, so
        // such an entry is stamped with the time stored in ExceptionData rather than the time of
        // writing.
        if (timeStr == null) {
            timeStr = "On the " + DateUtil.dateToDateAndTimeString(new Date());
        } else {
            timeStr = "On the " + timeStr;
        }
        if (str == null) {
            str = "";
        }
        // Non-empty messages are quoted unless they end with the platform line separator; e.g.
        // disk full becomes "disk full" followed by a space, so the phrase appended next reads on.
        if (!str.equals("") && !str.endsWith(System.getProperty("line.separator"))) {
            str = "\"" + str + "\" ";
        }
        // Empty messages get a phrase that leads straight into the stack location, except INFO,
        // which has a single form; a type that passed the level check but matches none of the four
        // constants throws.
        switch (type) {
            case CHECKPOINT:
                if (str.equals("")) {
                    str = timeStr + " the  CHECKPOINT  in ";
                } else {
                    str = timeStr + " the  CHECKPOINT  " + str;
                }
                break;
            case INFO:
                str = timeStr + " the  INFOMATION  " + str + "was logged ";
                break;
            case WARNING:
                if (str.equals("")) {
                    str = timeStr + " an    WARNING    was send from ";
                } else {
                    str = timeStr + " the   WARNING    " + str + "was logged ";
                }
                break;
            case ERROR:
                if (str.equals("")) {
                    str = timeStr + " an     ERROR     occurred ";
                } else {
                    str = timeStr + " the    ERROR     " + str + "was logged ";
                }
                break;
            default:
                throw new RuntimeException("Unknown type");
        }
        // CRLF is replaced before LF so a Windows break becomes one marker rather than a leftover
        // CR plus a marker; tabs become four spaces.
        String strExStack = StringUtil.replace(StringUtil.replace(StringUtil.replace(ExceptionUtil.stackToString(pop), "\r\n", NEWLINE_REPLACEMENT), "\n", NEWLINE_REPLACEMENT), "\t", "    ");
        str += NEWLINE_REPLACEMENT + strExStack;
        if (type == CHECKPOINT) {
            str += " was passed";
        }
        // Ensures every entry ends with a line feed before it is appended to the file.
        if (!str.endsWith("\n")) {
            str += "\n";
        }

        // Listeners are notified before the file step, so they still receive the entry when
        // logToFile is false and also when the null file name check below throws.
        if (actionListeners != null) {
            Iterator<ActionListener> itr = actionListeners.iterator();
            ActionEvent actionEvent = new ActionEvent(str, 0, str);
            while (itr.hasNext()) {
                ActionListener listener = itr.next();
                listener.actionPerformed(actionEvent);
            }
        }

        if (logToFile) {
            if (logFileName == null) {
                throw new RuntimeException("LOG_FILE_NAME == null");
            }
            // Creates missing parent directories first; a bare file name has no parent, so nothing
            // is created.
            File parent = new File(logFileName).getParentFile();
            if (parent != null) {
                FileUtil.mkdirs(parent);
            }
            // The true argument appends rather than overwrites, using logFileEncoding.
            FileUtil.writeFile(logFileName, str, true, logFileEncoding);
        }
    }

    public static List<String> getLog() {
        if (logFileName == null) {
            throw new RuntimeException("LOG_FILE_NAME == null");
        }
        // A log file that does not exist yet yields an empty list rather than an error.
        if (!new File(logFileName).exists()) {
            return new ArrayList<String>();
        } else {
            return FileUtil.readLinesInFile(logFileName, logFileEncoding);
        }
    }

    public static void logError() {
        logLine(null, ERROR, 4, null);
    }

    public static void logError(String str) {
        logLine(str, ERROR, 4, null);
    }

    public static void logWarning() {
        logLine(null, WARNING, 4, null);
    }

    public static void logWarning(String str) {
        logLine(str, WARNING, 4, null);
    }

    public static void logInfo(String str) {
        logLine(str, INFO, 4, null);
    }

    public static void logCheckpoint() {
        logLine(null, CHECKPOINT, 4, null);
    }

    public static void logCheckpoint(String str) {
        logLine(str, CHECKPOINT, 4, null);
    }

    public static void logException(Exception ex) {
        logException(new ExceptionData(ex));
    }

    public static void logException(Thread thread, Throwable throwable) {
        logExceptionLocal(new ExceptionData(thread, throwable));
    }

    public static void logException(ExceptionData exceptionData) {
        logExceptionLocal(exceptionData);
    }

    private static void logExceptionLocal(ExceptionData exceptionData) {
        // The message is the exception stack text with false passed to exceptionStackToString; the
        // pop count is 5, one more than the plain helpers, and the ExceptionData time string is
        // used as the entry's time.
        logLine(exceptionData.exceptionStackToString(false), ERROR, 5, exceptionData.getTimeString());
    }

    public static synchronized void addActionListener(ActionListener al) {
        if (actionListeners == null) {
            actionListeners = new ArrayList<ActionListener>();
        }
        actionListeners.add(al);
    }

    /**
     * Emptying the list returns it to null, keeping logLine's null test as the sole sign that no
     * listener is registered.
     */
    public static synchronized void removeActionListener(ActionListener al) {
        if (actionListeners == null) {
            return;
        }
        actionListeners.remove(al);
        if (actionListeners.size() == 0) {
            actionListeners = null;
        }
    }
}
