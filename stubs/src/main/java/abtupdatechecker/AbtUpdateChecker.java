/*
 * Stand-in for the update checker library (package abtupdatechecker) of the program's maker,
 * which is not part of this project. Only the members that the project calls are here.
 */
package abtupdatechecker;

import norvinia.ApplicationUtil;
import norvinia.ui.other.GUIUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the newest version of the running program from the update source, the URL in the
 * system property {@value #UPDATE_SOURCE_PROPERTY} (for example a file: URL of a text file that
 * holds a version). Without that property there is no check.
 */
public class AbtUpdateChecker {
    public static final String UPDATE_SOURCE_PROPERTY = "abtupdatechecker.url";

    public static void checkForUpdatesInGUIApplicationInTheBackground() {
        final String url = System.getProperty(UPDATE_SOURCE_PROPERTY);
        if (url == null) {
            return;
        }
        Thread thread = new Thread("Update checker") {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    String newestVersion = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    String version = ApplicationUtil.getApplicationVersion();
                    if (new AbtVersionComparator().compare(newestVersion, version) > 0) {
                        GUIUtil.runInEventThread(() -> GUIUtil.showInformation("A newer version of " + ApplicationUtil.getApplicationName()
                                + " is available: " + newestVersion + " (this is version " + version + ")"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
