/*
 * Handles uncaught exceptions and throttles bursts of them. A counter restarts once more than ten
 * seconds have passed since the previous exception. Within a burst, each exception is printed to
 * standard error, logged through MyLog and shown in ExceptionViewDialog only while the count stays
 * under a separate limit for each. Any failure inside the handler is caught and printed to
 * standard out, so it does not propagate.
 */
package norvinia.exception;

/**
 * Installing this i the JVM will catch all unhandled exceptions and
 * present it with a dialog and write it to the log file:
 * <p/>
 * Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(true));
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Seconds of quiet after which the burst count starts over; multiplied by 1000 to compare with
     * millisecond times.
     */
    private static final int TIME_LIMIT_BETWEEN_EXCEPTION = 10;
    /**
     * Each limit is checked with strict less-than against the count after incrementing, so e.g. a
     * limit of 15 allows dialogs for the first 14 exceptions of a burst.
     */
    private static final int VIEW_IN_DIALOG_LIMIT = 15;
    private static final int LOG_EXCEPTION_LIMIT = 150;
    private static final int PRINT_EXCEPTION_LIMIT = 100;
    private static final int PRINT_SKIPPED_EXCEPTION_LIMIT = 200;

    private boolean viewInGui;

    private int exceptionCount = 0;
    /**
     * A value of 0 marks that no exception has been seen yet, which forces the count reset on the
     * first call.
     */
    private long lastExceptionTime = 0;

    public MyUncaughtExceptionHandler(boolean viewInGui) {
        this.viewInGui = viewInGui;
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            long exTime = System.currentTimeMillis();
            long timeSinceLast = exTime - lastExceptionTime;
            if (lastExceptionTime == 0 || timeSinceLast > TIME_LIMIT_BETWEEN_EXCEPTION * 1000) {
                exceptionCount = 0;
            }
            lastExceptionTime = exTime;

            ExceptionData exceptionData = new ExceptionData(thread, throwable, exTime);
            exceptionCount++;

            // Exceptions 1 to 99 of a burst print in full, 100 to 199 print a one-line skip
            // notice, and from 200 on nothing is printed until the count resets.
            if (exceptionCount < PRINT_EXCEPTION_LIMIT) {
                System.err.println(exceptionData.exceptionStackToString(true));
            } else if (exceptionCount < PRINT_SKIPPED_EXCEPTION_LIMIT) {
                System.err.println("Exception number " + exceptionCount + " skipped");
            }

            // File logging is skipped when no log file name is set, which MyLog would reject while
            // file logging is on.
            if (MyLog.logFileName != null) {
                if (exceptionCount < LOG_EXCEPTION_LIMIT) {
                    MyLog.logException(exceptionData);
                }
            }

            if (exceptionCount < VIEW_IN_DIALOG_LIMIT && viewInGui) {
                ExceptionViewDialog.viewException(exceptionData, null);
            }
        } catch (Throwable t) {
            System.out.println("Error in error handling!");
            System.out.println("Error handling exception:");
            t.printStackTrace();
        }
    }
}
