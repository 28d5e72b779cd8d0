package norvinia.persistens;

import norvinia.Util;

/**
 * A string kept per operating system, so one settings file serves Windows, Linux and Mac.
 */
public class PlatformDependentString {
    public String windows;
    public String linux;
    public String mac;

    public PlatformDependentString() {
    }

    public PlatformDependentString(String string) {
        setString(string);
    }

    /**
     * @return The value of the running operating system.
     */
    public String getString() {
        switch (Util.getOSType()) {
        case WINDOWS:
            return windows;
        case LINUX:
            return linux;
        case MAC:
            return mac;
        default:
            throw new RuntimeException("Unknown OS type: " + Util.getOSType());
        }
    }

    /**
     * Sets the value of the running operating system.
     */
    public void setString(String string) {
        switch (Util.getOSType()) {
        case WINDOWS:
            windows = string;
            break;
        case LINUX:
            linux = string;
            break;
        case MAC:
            mac = string;
            break;
        default:
            throw new RuntimeException("Unknown OS type: " + Util.getOSType());
        }
    }
}
