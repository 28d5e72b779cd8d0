/*
 * Static helpers that turn throwables and stacks into text, write it to standard error and, when a
 * log file is set, to MyLog, and optionally show it in ExceptionViewDialog. The
 * printLogAndShowException overloads wrap their input in ExceptionData and go through
 * printAndLogException before the dialog is queued. installExceptionHandler sets the JVM-wide
 * default handler once.
 */
package norvinia.exception;

public class ExceptionUtil {
	public static void installStandardGuiExceptionHandler() {
		ExceptionUtil.installExceptionHandler(new MyUncaughtExceptionHandler(true));
	}

	public static void installStandardTuiExceptionHandler() {
		ExceptionUtil.installExceptionHandler(new MyUncaughtExceptionHandler(false));
	}

	/**
	 * Refuses to replace an existing default handler, so a second install in the same JVM throws.
	 */
	public static void installExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (defaultHandler != null) {
			throw new RuntimeException("Thread.getDefaultUncaughtExceptionHandler() != null "
					+ defaultHandler);
		}

		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}

	/**
	 * Prints and logs the exception, then shows it in a dialog
	 */
	public static void printLogAndShowException(Throwable throwable) {
		ExceptionUtil.printLogAndShowException(throwable, null);
	}

	public static void printLogAndShowException(Throwable throwable, String reportlabel) {
		ExceptionData exceptionData = new ExceptionData(throwable);
		ExceptionUtil.printLogAndShowException(exceptionData, reportlabel);
	}

	public static void printLogAndShowException(Thread thread, Throwable throwable,
			String reportlabel) {
		ExceptionData exceptionData = new ExceptionData(thread, throwable);
		ExceptionUtil.printLogAndShowException(exceptionData, reportlabel);
	}

	public static void printLogAndShowException(ExceptionData exceptionData, String reportlabel) {
		ExceptionUtil.printAndLogException(exceptionData);
		ExceptionViewDialog.viewException(exceptionData, reportlabel);
	}

	public static void printException(Throwable throwable) {
		System.err.println(exceptionToString(throwable));
	}

	public static void printAndLogException(Throwable throwable) {
		ExceptionData exceptionData = new ExceptionData(throwable);
		ExceptionUtil.printAndLogException(exceptionData);
	}

	public static void printAndLogException(ExceptionData exceptionData) {
		System.err.println(exceptionData.exceptionStackToString(true));

		// Logging to file happens only when MyLog has a log file name; output to standard error
		// always happens.
		if (MyLog.logFileName != null) {
			MyLog.logException(exceptionData);
		}
	}

	public static void printStack() {
		printStack(null);
	}

	public static void printStack(String message) {
		if (message != null) {
			System.err.println(message);
		}

		Thread.dumpStack();
	}

	public static String stackToString() {
		return stackToString(3);
	}

	/**
	 * underLimit skips leading frames. The trace is taken inside stackToStackTraceElements, so
	 * through stackToString() frames 0 to 2 are stackToStackTraceElements, stackToString(int) and
	 * stackToString(), and the default of 3 starts the listing at their caller.
	 */
	public static String stackToString(int underLimit) {
		StackTraceElement[] stack = stackToStackTraceElements();
		return exceptionStackToString(stack, underLimit, stack.length);
	}

	public static StackTraceElement[] stackToStackTraceElements() {
		return new Exception().getStackTrace();
	}

	/**
	 * Appends the trace of each cause after its effect, recursing down getCause until it returns
	 * null.
	 */
	public static String exceptionToString(Throwable throwable) {
		String result = (throwable.toString() + System.getProperty("line.separator"));

		result += exceptionStackToString(throwable);

		Throwable cause = throwable.getCause();
		if (cause != null) {
			String causeString = exceptionToString(cause);
			result += (System.getProperty("line.separator") + causeString);
		}

		return result;
	}

	public static String exceptionStackToString(Throwable throwable) {
		StackTraceElement[] stack = throwable.getStackTrace();
		return exceptionStackToString(stack);
	}

	private static String exceptionStackToString(StackTraceElement[] stackTraceElements) {
		return exceptionStackToString(stackTraceElements, 0, stackTraceElements.length);
	}

	/**
	 * Lists frames from underLimit up to but not including upperLimit, each prefixed with a tab
	 * and "at ", joined by line separators with none at the end; a null array gives an empty
	 * string.
	 */
	public static String exceptionStackToString(StackTraceElement[] stackTraceElements,
			int underLimit, int upperLimit) {
		StringBuilder result = new StringBuilder();

		if (stackTraceElements != null) {
			for (int i = underLimit; i < upperLimit; i++) {
				StackTraceElement traceElement = stackTraceElements[i];

				if (result.length() > 0) {
					result.append(System.getProperty("line.separator"));
				}

				result.append("\tat ");
				result.append(traceElement);
			}
		}

		return result.toString();
	}
}
