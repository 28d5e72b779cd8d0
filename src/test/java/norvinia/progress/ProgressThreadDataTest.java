/*
 * Checks that a progress listener added for the current thread hears the progress of FileUtil's
 * copy, read and directory search, all run on that same thread. The listener records each event's
 * state text. The test then looks for the last state of the copy and of the read, and for any
 * state of the search.
 */
package norvinia.progress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import norvinia.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressThreadDataTest {
    @TempDir
    Path folder;

    @AfterEach
    void restoreUpdateInterval() {
        // updateInterval is static, so the value set by a test would carry into later tests
        // without this reset to 10.
        ProgressThreadData.updateInterval = 10;
    }

    @Test
    void listenerOfTheThreadGetsTheProgressOfFileUtilsCopyReadAndFind() throws Exception {
        ProgressThreadData.updateInterval = 0;
        final List<String> progressTexts = new ArrayList<String>();
        ProgressThreadData.addProgressActionListenerForCurrentThread(new ProgressActionListener() {
            @Override
            public void progressChanged(ProgressAction progressAction) {
                progressTexts.add(progressAction.getProgressThreadData().getProgressStateString());
            }
        });
        String from = folder + File.separator + "from.txt";
        String to = folder + File.separator + "to.txt";
        // The 2500 bytes show as 2.5K in the expected texts, and both the copy and the read report
        // all of them.
        Files.writeString(Path.of(from), "x".repeat(2500));

        FileUtil.copy(from, to);
        FileUtil.readFile(to);
        FileUtil.findAllFilesInDirectory(folder.toString(), false);

        assertTrue(progressTexts.contains("Copying file " + to + ": 2.5K of 2.5K"), progressTexts.toString());
        assertTrue(progressTexts.contains("Reading text in file " + to + ": 2.5K of 2.5K"), progressTexts.toString());
        assertTrue(progressTexts.stream().anyMatch(text -> text.startsWith("Finding files in path " + folder)), progressTexts.toString());
    }
}
