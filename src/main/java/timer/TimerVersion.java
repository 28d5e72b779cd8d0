/*
 * Holds the version string and build number passed to application initialization.
 */
package timer;

public class TimerVersion {
  public final static String VERSION = "2.0.4";
  public final static int BUILD = 326;
}
