/*
 * Round-trips a folder with a nested subfolder through ZipUtil, with the source and target folder
 * paths given without a trailing separator, and checks that the file comes back under the same
 * relative path.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {
    @TempDir
    Path folder;

    @Test
    void zipsAFolderAndUnzipsIntoAFolderBothGivenWithoutASeparator() throws Exception {
        Files.createDirectories(folder.resolve("in/Sub"));
        Files.writeString(folder.resolve("in/Sub/a.txt"), "a");
        String zip = folder + File.separator + "in.zip";

        ZipUtil.zipFiles(zip, folder + File.separator + "in", false);
        ZipUtil.unzipZipFile(zip, folder + File.separator + "out", false);

        // The entry keeps its Sub folder, relative to in, inside out.
        assertEquals("a", Files.readString(folder.resolve("out/Sub/a.txt")));
    }
}
