/*
 * Records a throwable together with the thread it occurred in and a formatted time, and renders
 * them as text for printing, logging and display.
 */
package norvinia.exception;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Information about an occurred exception: the thread, the throwable and the time.
 */
public class ExceptionData {
	private Thread thread;
	private Throwable throwable;
	private String timeString;

	public ExceptionData(Throwable throwable) {
		this(Thread.currentThread(), throwable);
	}

	public ExceptionData(Thread thread, Throwable throwable) {
		this(thread, throwable, 0);
	}

	/**
	 * A timeMillis of 0 means now and is replaced by the current time, which the pattern below
	 * formats as year-month-day and 24-hour time to the second.
	 */
	public ExceptionData(Thread thread, Throwable throwable, long timeMillis) {
		this.thread = thread;
		this.throwable = throwable;

		if (timeMillis == 0) {
			timeMillis = new Date().getTime();
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.timeString = simpleDateFormat.format(timeMillis);
	}

	public String getTimeString() {
		return this.timeString;
	}

	/**
	 * Optionally starts with the time. Then comes a thread line giving the thread's class, its
	 * name in brackets when not empty and a Daemon marker, followed by the full cause chain with
	 * tabs turned into four spaces.
	 */
	public String exceptionStackToString(boolean timeAndThreadOnFirstLine) {
		String result = "";
		if (timeAndThreadOnFirstLine) {
			result = this.timeString + " ";
		}

		if (this.thread != null) {
			result = result + "Exception occurred in thread: ";
			result += this.thread.getClass().getName();

			String threadName = this.thread.getName();

			if (threadName != null && threadName.length() > 0) {
				result += " [" + threadName + "]";
			}

			if (this.thread.isDaemon()) {
				result += " (Daemon)";
			}

			result += System.getProperty("line.separator");
		}

		String throwableResult = ExceptionUtil.exceptionToString(this.throwable);
		throwableResult = throwableResult.replace("\t", "    ");
		result = result + throwableResult;
		return result;
	}
}
