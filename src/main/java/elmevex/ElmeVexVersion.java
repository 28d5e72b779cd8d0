/*
 * Fixed release version string and numeric build number constants for the program.
 */
package elmevex;

public class ElmeVexVersion {
    public static final String VERSION = "1.0.8";
    public static final int BUILD = 879;
}
