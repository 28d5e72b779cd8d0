/*
 * Checks that mkdirsAndFile, given a bare file name, creates the file in the working folder.
 */
package norvinia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileUtilTest {

    @Test
    void aFileNamedWithoutAFolderIsCreatedInTheWorkingFolder() {
        // The process id in the name keeps concurrent runs apart.
        File file = new File("FileUtilTest-" + ProcessHandle.current().pid() + ".txt");
        try {
            FileUtil.mkdirsAndFile(file.getName());
            assertTrue(file.isFile());
        } finally {
            file.delete();
        }
    }
}
