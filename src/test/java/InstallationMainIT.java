/*
 * Tests the installer end to end in two ways. The GUI tests call InstallationMain.main inside this
 * JVM and work on its ElmeVex window. The command-line tests start the installer jar as a child
 * process and check its merged output and exit status. Both setup and teardown call uninstall(),
 * so no test sees an installation left behind by another. A GUI click is queued with invokeLater
 * so the test thread can go straight on to closeMessage and compare the message it returns. One
 * test drops to the user nobody and drives the window with a Robot, since that installer runs in a
 * separate process.
 */
import static norvinia.ui.other.GUITestUtil.closeMessage;
import static norvinia.ui.other.GUITestUtil.find;
import static norvinia.ui.other.GUITestUtil.onEdt;
import static norvinia.ui.other.GUITestUtil.visibleWindow;
import static norvinia.ui.other.GUITestUtil.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elmevex.ElmeVex;

import norvinia.ui.window.SimpleProgressJDialog;

import java.awt.AWTEvent;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as InstallationMain starts it, on the built installer jar that carries
 * the Timer package, and installs Timer into /opt/Timer/ (so it runs as root). Each test leaves
 * Timer uninstalled.
 */
class InstallationMainIT {
    /**
     * The version 2.0.4 in this name also appears in many expected strings and file names below,
     * so they must change together.
     */
    private static final String INSTALLER_JAR = "target/Timer-2.0.4-installer.jar";
    /**
     * Both the GUI and the command-line installs are expected here, and uninstall() removes it
     * with rm -rf.
     */
    private static final File INSTALLATION = new File("/opt/Timer");

    /**
     * JUnit creates a new folder for each test and deletes it afterwards. The tests use it for
     * lock, auto-delete and not-a-folder files, and as HOME for the nobody process.
     */
    @TempDir
    Path folder;

    /**
     * The window found by the last start(). It stays null in tests that run only child processes,
     * which is why teardown checks it.
     */
    private ElmeVex elmeVex;

    @BeforeEach
    void startUninstalled() throws Exception {
        // A leftover installation would change the label of the Install button and make the
        // install checks meaningless, so it is removed first.
        uninstall();
        // Resets the JVM-wide default uncaught exception handler, so no test starts with a handler
        // left by an earlier test in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @AfterEach
    void uninstallAndClose() throws Exception {
        uninstall();
        if (elmeVex != null) {
            // Swing components are disposed on the event dispatch thread, as all Swing calls
            // should be made there.
            onEdt(() -> elmeVex.dispose());
        }
    }

    @Test
    void startShowsTheInstaller() throws Exception {
        // With nothing installed, the main button is expected to read Install and be enabled.
        start();
        assertEquals("Installer for Timer", elmeVex.getTitle());
        assertTrue(find(elmeVex.getContentPane(), JLabel.class, l -> l.getText().equals("Install Timer")) != null);
        // The first JTextArea found in the content pane is taken, because the predicate accepts
        // any text area.
        assertEquals("Install Timer version 2.0.4 on this machine", find(elmeVex.getContentPane(), JTextArea.class, t -> true).getText());
        assertTrue(button("Install").isEnabled());
        assertTrue(button("Close") != null);
        assertEquals("File", elmeVex.getJMenuBar().getMenu(0).getText());
        assertEquals("Installation", elmeVex.getJMenuBar().getMenu(1).getText());
        // A third menu exists but is hidden.
        assertFalse(elmeVex.getJMenuBar().getMenu(2).isVisible());
    }

    @Test
    void installsTimerIntoOpt() throws Exception {
        start();
        // doClick runs later on the event thread, and the test thread goes on to read the message
        // the install ends with.
        SwingUtilities.invokeLater(() -> button("Install").doClick());
        assertEquals("Installation completed", closeMessage());
        // Each of these files is expected in its folder under /opt/Timer.
        for (String file : new String[] { "Jars/timer-2.0.4.jar", "Images/Timer.gif", "Sounds/Alarm.wav" }) {
            assertTrue(new File(INSTALLATION, file).isFile(), file);
        }
        // These scripts must be executable, since uninstall() runs Uninstall.sh directly.
        for (String script : new String[] { "Timer.sh", "Timer with console.sh", "Uninstall.sh" }) {
            assertTrue(new File(INSTALLATION, script).canExecute(), script);
        }
        // Exactly one jar under Jars, so an install leaves no second version beside the new one.
        assertEquals(1, new File(INSTALLATION, "Jars").list().length);
        // The folder that manual installation unpacks into must not remain after a normal install.
        assertFalse(new File("/tmp/Timer-2.0.4").exists());
    }

    @Test
    void theInstallButtonTellsHowTheInstalledVersionComparesWith204() throws Exception {
        // Each row pairs the installed version (null for none) with the expected button label. For
        // example, 2.0.10 gives Downgrade. A text comparison would put "2.0.10" before "2.0.4" and
        // wrongly give Upgrade, so this row proves the parts are compared as numbers. The row
        // 2.0.4b expects Update.
        String[][] cases = { { null, "Install" }, { "2.0.3", "Upgrade" }, { "2.0.4", "Reinstall" }, { "2.0.10", "Downgrade" }, { "2.0.4b", "Update" } };
        for (String[] installedAndLabel : cases) {
            uninstall();
            if (installedAndLabel[0] != null) {
                // Only an empty jar named after the version is created. The expected label
                // therefore depends on this file name alone, not on a real installation.
                new File(INSTALLATION, "Jars").mkdirs();
                new File(INSTALLATION, "Jars/timer-" + installedAndLabel[0] + ".jar").createNewFile();
            }
            // start() runs again in each round, so the default handler is reset each time, as it
            // is before each test.
            Thread.setDefaultUncaughtExceptionHandler(null);
            start();
            assertTrue(button(installedAndLabel[1]) != null, installedAndLabel[1]);
            // The window is disposed before the next round, so visibleWindow finds the new
            // installer window and not this one.
            onEdt(() -> elmeVex.dispose());
        }
    }

    @Test
    void uninstallRemovesTimer() throws Exception {
        // A silent install gives the GUI a real installation to find, which turns the main button
        // into Reinstall.
        install();
        start();
        assertTrue(button("Reinstall") != null);
        // Menu 1 is the Installation menu checked in startShowsTheInstaller.
        SwingUtilities.invokeLater(() -> menuItem(1, "Uninstall").doClick());
        assertEquals("Uninstallation completed", closeMessage());
        assertFalse(INSTALLATION.exists());
        // Polls until the button reads Install again, as it would on a machine without Timer.
        waitFor(() -> "Install".equals(button("Install").getText()));
    }

    @Test
    void installManuallyUnpacksIntoTheTempFolderAndOpensIt() throws Exception {
        File unpacked = new File("/tmp/Timer-2.0.4");
        // After the manual install, this file is expected to hold exactly one line: the path of
        // the unpacked folder. It is looked up in TMPDIR, falling back to /tmp.
        File openedFolders = new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), "opened-folders.txt");
        // A file left by an earlier run would satisfy the waitFor below too early, so it is
        // deleted first.
        openedFolders.delete();
        try {
            start();
            SwingUtilities.invokeLater(() -> menuItem(1, "Install manually").doClick());
            assertEquals("Manual installation completed", closeMessage());
            assertTrue(new File(unpacked, "Jars/timer-2.0.4.jar").isFile());
            // The unpacked copy carries its own executable install script, so it can be installed
            // later by hand.
            assertTrue(new File(unpacked, "Install on Linux.sh").canExecute());
            waitFor(() -> openedFolders.exists());
            assertEquals(List.of("/tmp/Timer-2.0.4"), Files.readAllLines(openedFolders.toPath()));
            // Manual installation only unpacks and never touches /opt/Timer.
            assertFalse(INSTALLATION.exists());
        } finally {
            // Removed even when an assertion fails, because installsTimerIntoOpt checks that this
            // folder does not exist.
            new ProcessBuilder("rm", "-rf", unpacked.getPath()).start().waitFor();
        }
    }

    @Test
    void aboutTellsWhatTheInstallerInstalls() throws Exception {
        start();
        // Menu 0 is the File menu.
        SwingUtilities.invokeLater(() -> menuItem(0, "About").doClick());
        String about = closeMessage();
        assertTrue(about.contains("Compiled for installing \"Timer\" version: 2.0.4"), about);
        assertTrue(about.contains("Compiled by ABT version 1.0.20"), about);
    }

    @Test
    void cancelStopsTheInstallation() throws Exception {
        // Cancels as soon as the progress dialog has its Cancel button, before the installation goes on.
        AWTEventListener clickCancelWhenShown = event -> {
            // The listener runs for every component added anywhere. It acts only when the added
            // child is a JButton labelled Cancel, and then casts that button's window to
            // SimpleProgressJDialog.
            if (event.getID() == ContainerEvent.COMPONENT_ADDED && ((ContainerEvent) event).getChild() instanceof JButton
                    && "Cancel".equals(((JButton) ((ContainerEvent) event).getChild()).getText())) {
                ((SimpleProgressJDialog) SwingUtilities.getWindowAncestor(((ContainerEvent) event).getChild())).requestCancel();
            }
        };
        // The mask limits the listener to container events, which include the COMPONENT_ADDED it
        // waits for.
        Toolkit.getDefaultToolkit().addAWTEventListener(clickCancelWhenShown, AWTEvent.CONTAINER_EVENT_MASK);
        try {
            start();
            SwingUtilities.invokeLater(() -> button("Install").doClick());
            assertEquals("Installation was canceled", closeMessage());
            // A canceled installation must leave nothing under /opt/Timer.
            assertFalse(INSTALLATION.exists());
        } finally {
            // The listener is registered toolkit-wide, so leaving it in place would cancel
            // progress dialogs in later tests.
            Toolkit.getDefaultToolkit().removeAWTEventListener(clickCancelWhenShown);
        }
    }

    @Test
    void withoutWriteAccessToOptTheLaunchMenuStartsTheInstalledTimer() throws Exception {
        // The installation is made while the test still has write access to /opt.
        install();
        // The temporary folder is opened to every user, so nobody can run the copied jar in it and
        // write its settings there.
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxrwxrwx"));
        // The installer runs from a copy that nobody can reach, not from the build folder.
        Path jar = Files.copy(Path.of(INSTALLER_JAR), folder.resolve("installer.jar"));
        // setpriv switches to the user nobody and the group nogroup, with no extra groups, so
        // /opt/Timer cannot be written. HOME points at the temporary folder, where the installer's
        // settings go, since SettingsUtil builds the settings path from user.home. Output is
        // discarded because nothing reads it.
        Process installer = new ProcessBuilder("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups", "env", "HOME=" + folder,
                "java", "-jar", jar.toString()).directory(folder.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Robot robot = new Robot();
            // Waits until exactly one nobody process runs the installer jar and its window has
            // been painted in the middle of the screen.
            waitFor(() -> runningAsNobody("installer.jar") == 1 && windowIsUp(robot));
            // Ctrl+L should start the installed Timer as nobody, which shows up as one process
            // running its jar.
            pressOnTheInstaller(robot, KeyEvent.VK_L);
            waitFor(() -> runningAsNobody("Jars/timer-2.0.4.jar") == 1);
            // Ctrl+Shift+L should start a second Timer together with an xterm, giving one xterm
            // and two Timer processes.
            pressOnTheInstaller(robot, KeyEvent.VK_SHIFT, KeyEvent.VK_L);
            waitFor(() -> runningAsNobody("xterm") == 1 && runningAsNobody("Jars/timer-2.0.4.jar") == 2);
        } finally {
            installer.destroy();
            // Killing every nobody process also stops the Timers and the xterm that the installer
            // started.
            new ProcessBuilder("pkill", "-u", "nobody").start().waitFor();
        }
    }

    @Test
    void wrongCommandLineParametersAreRefused() throws Exception {
        // Each command line is wrong in one way: Install is not a known mode; PortNumber has no
        // value; the port x is not a number; the AutoDelete path is blank.
        String[][] wrongs = { { "Install" }, { "AutoInstall", "PortNumber" }, { "AutoInstall", "PortNumber", "x", "AutoDelete", "f" },
                { "AutoInstall", "PortNumber", "4000", "AutoDelete", " " } };
        for (String[] wrong : wrongs) {
            Process installer = runInstaller(wrong);
            String output = finish(installer);
            // Every refused command line must end with exit status 1 and the error prefix in its
            // output.
            assertEquals(1, installer.exitValue());
            assertTrue(output.contains("ERROR: Wrong parameter(s): "), output);
        }
    }

    @Test
    void autoInstallWaitsForTheProgramOnThePortToStop() throws Exception {
        File autoDelete = Files.createFile(folder.resolve("Delete me")).toFile();
        Process installer;
        // Port 0 lets the system choose a free port. The open server socket stands for a running
        // program that the installer must wait for.
        try (ServerSocket runningProgram = new ServerSocket(0)) {
            installer = runInstaller("AutoInstall", "PortNumber", "" + runningProgram.getLocalPort(), "AutoDelete", autoDelete.getPath());
            // Waits for the installer to connect and then closes that connection. The server
            // socket itself stays open until the try block ends.
            runningProgram.accept().close();
            Thread.sleep(1000);
            // One second later, with the port still held, nothing may have been installed yet.
            assertFalse(INSTALLATION.exists());
        }
        // Once the socket is closed, the installer is expected to go on, install and exit with
        // status 0.
        finish(installer);
        assertEquals(0, installer.exitValue());
        assertTrue(new File(INSTALLATION, "Jars/timer-2.0.4.jar").isFile());
        // The file named by AutoDelete is gone after the install.
        assertFalse(autoDelete.exists());
    }

    @Test
    void autoInstallWaitsForTheLockFileToBeReleased() throws Exception {
        File lockFile = folder.resolve("Timer.lock").toFile();
        File autoDelete = Files.createFile(folder.resolve("Delete me")).toFile();
        Process installer;
        // The lock is taken before the installer starts, so the installer finds it held from the
        // beginning.
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw"); FileLock lock = file.getChannel().lock()) {
            installer = runInstaller("AutoInstall", "LockFileName", lockFile.getPath(), "AutoDelete", autoDelete.getPath());
            // For three seconds the lock is held, and during that time nothing may be installed.
            Thread.sleep(3000);
            assertFalse(INSTALLATION.exists());
        }
        finish(installer);
        assertEquals(0, installer.exitValue());
        assertTrue(new File(INSTALLATION, "Jars/timer-2.0.4.jar").isFile());
        // After the lock is released, the installer also removes the lock file.
        assertFalse(lockFile.exists());
        assertFalse(autoDelete.exists());
    }

    @Test
    void silentInstallInstallsWithoutAWindow() throws Exception {
        // SilentInstall needs no GUI action at all.
        String output = finish(runInstaller("SilentInstall"));
        assertTrue(output.contains("Installing new version..."), output);
        assertTrue(new File(INSTALLATION, "Jars/timer-2.0.4.jar").isFile());
    }

    @Test
    void aFailedSilentInstallIsReportedWithExitStatus1() throws Exception {
        // A plain file is made where a folder would be expected.
        File notAFolder = Files.createFile(folder.resolve("not a folder")).toFile();
        ProcessBuilder silentInstall = new ProcessBuilder("java", "-jar", INSTALLER_JAR, "SilentInstall").redirectErrorStream(true);
        // With TEMP removed and TMPDIR pointing at a plain file, the temporary folder taken from
        // the environment cannot be used, so the install is expected to fail.
        silentInstall.environment().remove("TEMP");
        silentInstall.environment().put("TMPDIR", notAFolder.getPath());
        Process installer = silentInstall.start();
        String output = finish(installer);
        assertEquals(1, installer.exitValue());
        assertTrue(output.contains("Installation FAILED"), output);
        // A failed silent install leaves nothing behind in /opt/Timer.
        assertFalse(INSTALLATION.exists());
    }

    // ----- helpers

    private void start() throws Exception {
        // Runs the installer's entry point in this JVM with no arguments, then polls until its
        // ElmeVex window is visible.
        InstallationMain.main(new String[0]);
        elmeVex = waitFor(() -> (ElmeVex) visibleWindow(w -> w instanceof ElmeVex));
    }

    private static void install() throws Exception {
        // A silent install in a child process; the assertion makes sure it really installed.
        finish(runInstaller("SilentInstall"));
        assertTrue(INSTALLATION.exists());
    }

    private static void uninstall() throws Exception {
        if (new File(INSTALLATION, "Uninstall.sh").exists()) {
            // The installed uninstall script runs first, if there is one, so it can undo what it
            // set up.
            new ProcessBuilder("/opt/Timer/Uninstall.sh").start().waitFor();
        }
        // The folder is then removed in any case, covering fake installations that have no
        // Uninstall.sh.
        new ProcessBuilder("rm", "-rf", INSTALLATION.getPath()).start().waitFor();
    }

    private static Process runInstaller(String... parameters) throws Exception {
        List<String> command = new ArrayList<String>(List.of("java", "-jar", INSTALLER_JAR));
        command.addAll(List.of(parameters));
        // Error output is merged into standard output, so finish() reads both from one stream.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.PIPE).start();
    }

    /**
     * Reads the installer's output until it ends, and waits at most a minute for it to stop.
     */
    private static String finish(Process installer) throws Exception {
        // Reading until end of stream before waiting keeps the child from blocking on a full
        // output pipe.
        String output = new String(installer.getInputStream().readAllBytes());
        assertTrue(installer.waitFor(60, TimeUnit.SECONDS));
        return output;
    }

    /**
     * @return How many processes of the user nobody run a command line with the pattern.
     */
    private static int runningAsNobody(String pattern) throws Exception {
        // -c makes pgrep print a count, 0 when nothing matches. -f matches the pattern against the
        // whole command line, not just the program name.
        Process pgrep = new ProcessBuilder("pgrep", "-c", "-u", "nobody", "-f", pattern).start();
        return Integer.parseInt(new String(pgrep.getInputStream().readAllBytes()).trim());
    }

    /**
     * The installer's window stands in the middle of the screen, where its Install button isn't
     * black like the empty screen around it.
     */
    private static boolean windowIsUp(Robot robot) {
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The colour is compared with opaque black.
        return robot.getPixelColor(screen.width / 2, screen.height / 2).getRGB() != 0xff000000;
    }

    /**
     * Points at the top of the installer's window, above where Timer opens in the middle of the
     * screen, which gives it the keyboard, and presses Ctrl with the keys.
     */
    private static void pressOnTheInstaller(Robot robot, int... keys) {
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The pointer goes to a point above the centre of the screen. Per the method's comment,
        // this gives the installer's window the keyboard.
        robot.mouseMove(screen.width / 2, screen.height / 2 - 85);
        // The pause lets focus follow the pointer before the keys are pressed.
        robot.delay(300);
        robot.keyPress(KeyEvent.VK_CONTROL);
        for (int key : keys) {
            robot.keyPress(key);
        }
        // Keys are released in reverse order and Ctrl last, so the combination stays whole until
        // every key is up.
        for (int i = keys.length - 1; i >= 0; i--) {
            robot.keyRelease(keys[i]);
        }
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    private AbstractButton button(String text) {
        // Only the content pane is searched, so menu items are never found here.
        return find(elmeVex.getContentPane(), AbstractButton.class, b -> text.equals(b.getText()));
    }

    private JMenuItem menuItem(int menu, String text) {
        for (int i = 0; i < elmeVex.getJMenuBar().getMenu(menu).getItemCount(); i++) {
            JMenuItem item = elmeVex.getJMenuBar().getMenu(menu).getItem(i);
            // Entries that are not JMenuItems, such as separators, come back as null and are
            // skipped.
            if (item != null && text.equals(item.getText())) {
                return item;
            }
        }
        // Returns null when the menu has no item with that text.
        return null;
    }
}
