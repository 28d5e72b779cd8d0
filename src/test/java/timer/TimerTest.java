/*
 * Drives the Timer program end to end in this JVM. Each test starts it through main() under an
 * empty temporary home and waits until its window stops moving. It then sets fields, clicks
 * buttons and menu items and sends keys on the event thread through GUITestUtil. The tests cover
 * adding and removing countdowns, the alarm and its command, settings kept in .Timer.xml between
 * starts, the update check and the crash dialog. After each test the update source property is
 * cleared and a window that is still open is closed.
 */
package timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static norvinia.ui.other.GUITestUtil.closeMessage;
import static norvinia.ui.other.GUITestUtil.fromEdt;
import static norvinia.ui.other.GUITestUtil.onEdt;
import static norvinia.ui.other.GUITestUtil.visibleMessage;
import static norvinia.ui.other.GUITestUtil.visibleWindow;
import static norvinia.ui.other.GUITestUtil.waitFor;

import norvinia.exception.ExceptionViewDialog;
import norvinia.ui.component.MyJList;
import norvinia.ui.component.MyJTextField;
import norvinia.ui.component.NumberFieldJComponent;
import norvinia.ui.other.GUITestUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Timer as its main() starts it, under a temporary user home, and drives its window.
 */
class TimerTest {
    /**
     * JUnit makes a new empty folder for each test; as user.home it receives the settings file and
     * the crash log, so a test starts without saved settings unless it writes a file first.
     */
    @TempDir
    Path home;

    /**
     * The window found by the latest start(); the helpers search its content pane and its menu
     * bar.
     */
    private Timer timer;

    @BeforeEach
    void useTemporaryHome() {
        // Set before any start(), so the program reads and writes .Timer.xml and its crash log
        // under the temporary folder.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void closeTimer() throws Exception {
        // Only the update test sets this property; clearing it means later starts make no update
        // check.
        System.clearProperty("abtupdatechecker.url");
        // Tests that already closed the window skip this; otherwise closing runs the program's own
        // close handling in the test's home.
        if (timer != null && timer.isDisplayable()) {
            close();
        }
    }

    // ----- The window

    @Test
    void startShowsTheWindow() throws Exception {
        start();
        // The title holds version 2.0.4, the same version the update test compares against.
        assertEquals("Timer 2.0.4", timer.getTitle());
        assertTrue(offset().isSelected());
        assertNotNull(find(JRadioButton.class, b -> b.getText().equals("Deadline")));
        assertNotNull(find(NumberFieldJComponent.class, c -> true));
        assertNotNull(find(MyJTextField.class, c -> true));
        assertNotNull(button("Add"));
        // Remove stays disabled until a line of the list is selected.
        assertFalse(button("Remove").isEnabled());
        assertNotNull(list());
        assertEquals("File", timer.getJMenuBar().getMenu(0).getText());
    }

    @Test
    void enterAddsAnOffsetAndTheTitleShowsTheNearestCountdown() throws Exception {
        start();
        NumberFieldJComponent number = find(NumberFieldJComponent.class, c -> true);
        onEdt(() -> {
            number.setNumber(5);
            // The first child of the spinner's editor is the text field that receives keys, so
            // Enter goes to the field's handler as if typed.
            Component spinnerField = number.getJSpinner().getEditor().getComponent(0);
            spinnerField.dispatchEvent(new KeyEvent(spinnerField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        String line = waitFor(() -> lines().size() == 1 ? lines().get(0) : null);
        // An offset of 5 minutes reads 4:5x in the first seconds, e.g. "4:59 (12:34:56)": time
        // left, then the end time in parentheses.
        assertTrue(line.matches("4:5\\d \\(\\d\\d:\\d\\d:\\d\\d\\)"), line);
        // The title is just the time left of the nearest countdown, the part of the line before "
        // (", e.g. "4:59".
        assertTrue(line.startsWith(timer.getTitle() + " ("), timer.getTitle());
    }

    @Test
    void addsADeadlineOfTodayAndRefusesOnesInThePastOrNotATime() throws Exception {
        start();
        Date inTwoMinutes = new Date(System.currentTimeMillis() + 2 * 60 * 1000);
        // HH:mm drops the seconds, so the deadline becomes the start of that minute, shown with
        // :00.
        String time = new SimpleDateFormat("HH:mm").format(inTwoMinutes);
        // Across midnight the string comparison fails, e.g. "00:01" against "23:59", and the test
        // is skipped.
        assumeTrue(time.compareTo(new SimpleDateFormat("HH:mm").format(new Date())) > 0, "not across midnight");
        onEdt(() -> find(JRadioButton.class, b -> b.getText().equals("Deadline")).setSelected(true));

        onEdt(() -> deadlineField().setText(time));
        onEdt(() -> button("Add").doClick());
        assertTrue(lines().get(0).endsWith("(" + time + ":00)"), lines().toString());
        // The program rewrites the field in HH:mm:ss form after adding.
        assertEquals(time + ":00", deadlineField().getText());

        onEdt(() -> deadlineField().setText("00:00"));
        // invokeLater, not invokeAndWait: the click opens a modal message that keeps its
        // event-thread task from finishing until answered, so closeMessage() must answer it from
        // this thread meanwhile.
        SwingUtilities.invokeLater(() -> button("Add").doClick());
        assertEquals("Deadline is in the past", closeMessage());

        onEdt(() -> deadlineField().setText("abc"));
        SwingUtilities.invokeLater(() -> button("Add").doClick());
        // A text that isn't a time gives the message of DateFormat's ParseException, which starts
        // with "Unparseable date".
        assertTrue(closeMessage().startsWith("Unparseable date"));
        // Neither refused deadline was added.
        assertEquals(1, lines().size());
    }

    @Test
    void keysMoveTheDeadline() throws Exception {
        start();
        onEdt(() -> deadlineField().setText("12:00:00"));
        // From 12:00:00: Up and keypad + add a minute, Down and keypad - take one away, and * and
        // / jump to half hours, as 12:01 to 12:30 and 12:29 to 11:30.
        assertEquals("12:01:00", pressInDeadlineField(KeyEvent.VK_UP));
        assertEquals("12:30:00", pressInDeadlineField(KeyEvent.VK_MULTIPLY));
        assertEquals("12:29:00", pressInDeadlineField(KeyEvent.VK_DOWN));
        assertEquals("11:30:00", pressInDeadlineField(KeyEvent.VK_DIVIDE));
        assertEquals("11:31:00", pressInDeadlineField(KeyEvent.VK_ADD));
        assertEquals("11:30:00", pressInDeadlineField(KeyEvent.VK_SUBTRACT));
    }

    @Test
    void removesTheSelectedLineAfterTheListIsRefreshed() throws Exception {
        start();
        NumberFieldJComponent number = find(NumberFieldJComponent.class, c -> true);
        onEdt(() -> number.setNumber(5));
        onEdt(() -> button("Add").doClick());
        onEdt(() -> number.setNumber(10));
        onEdt(() -> button("Add").doClick());
        // Both adds must show before a line can be selected.
        waitFor(() -> lines().size() == 2);
        onEdt(() -> list().setSelectedIndex(1));
        // Waits past at least one refresh of the list, which is emptied and refilled every second;
        // the selection must survive it.
        Thread.sleep(1500);
        assertEquals(1, (int) fromEdt(() -> list().getSelectedIndex()));
        assertTrue(button("Remove").isEnabled());
        onEdt(() -> button("Remove").doClick());
        assertEquals(1, lines().size());
        assertTrue(lines().get(0).startsWith("4:"));
    }

    @Test
    void atTheDeadlineTheTitleBlinksAndTheAlarmCommandRunsAtMostFiveTimes() throws Exception {
        start();
        // Makes each run of the alarm command append one line to runs.txt, so runs can be counted.
        File runs = alarmCommandWritingTo("runs.txt");
        // With long alarm off the command is expected to run no more than five times.
        onEdt(() -> TimerSettings.load().longAlarm = false);
        // Two seconds ahead, in full seconds, so the alarm comes soon after adding.
        String inTwoSeconds = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
        onEdt(() -> find(JRadioButton.class, b -> b.getText().equals("Deadline")).setSelected(true));
        onEdt(() -> deadlineField().setText(inTwoSeconds));
        onEdt(() -> button("Add").doClick());

        // The message is left open until the title and the runs are checked; it is closed at the
        // end.
        JOptionPane message = waitFor(() -> visibleMessage());
        assertEquals("Alarm!!!", message.getMessage());
        // The title alternates while blinking, so it is polled until it shows "Alarm!!!!".
        waitFor(() -> timer.getTitle().equals("Alarm!!!!"));
        // Seven seconds gives room for more than five runs, so a count of exactly five shows the
        // limit.
        Thread.sleep(7000);
        assertEquals(5, Files.readAllLines(runs.toPath()).size());
        assertEquals("Alarm!!!", closeMessage());
        // The countdown that reached its deadline is gone from the list.
        assertEquals(0, lines().size());
    }

    @Test
    void testAlarmRunsTheCommandUntilStopAlarm() throws Exception {
        start();
        File runs = alarmCommandWritingTo("runs.txt");
        // invokeLater because the click opens a modal message that is closed only at the end of
        // the test.
        SwingUtilities.invokeLater(() -> menuItem("Test alarm").doClick());
        waitFor(() -> visibleMessage());
        // The command has run at least once before the alarm is stopped.
        waitFor(() -> runs.exists());
        SwingUtilities.invokeLater(() -> menuItem("Stop alarm").doClick());
        // menuItem() gives null until an item named Test alarm is back in the menu, which marks
        // the alarm as stopped.
        waitFor(() -> menuItem("Test alarm"));
        int count = Files.readAllLines(runs.toPath()).size();
        Thread.sleep(1500);
        // No new line in 1.5 seconds after stopping means the command no longer runs.
        assertEquals(count, Files.readAllLines(runs.toPath()).size());
        assertEquals("Alarm!!!", closeMessage());
    }

    @Test
    void setsTheCommandParameterAndFileNameOfThisOperatingSystem() throws Exception {
        start();
        SwingUtilities.invokeLater(() -> menuItem("Set command...").doClick());
        // chooseFile() polls for the file chooser that the menu item opens, then approves the
        // given file.
        chooseFile("/bin/echo");
        SwingUtilities.invokeLater(() -> menuItem("Set parameter...").doClick());
        // The parameter is asked in an input JOptionPane, which visibleMessage() also finds.
        JOptionPane input = waitFor(() -> visibleMessage());
        onEdt(() -> {
            input.setInputValue("-n");
            // Setting the value closes the input dialog with OK, and the input value set just
            // before is what the program reads.
            input.setValue(JOptionPane.OK_OPTION);
        });
        SwingUtilities.invokeLater(() -> menuItem("Set file name...").doClick());
        chooseFile(home + "/Alarm.wav");

        // Polled because the chooser was answered from another task; settings hold a value per
        // operating system, and the test expects a Linux run, where only the linux fields change.
        waitFor(() -> (home + "/Alarm.wav").equals(TimerSettings.load().fileName.linux));
        assertEquals("/bin/echo", TimerSettings.load().command.linux);
        assertEquals("-n", TimerSettings.load().parameter.linux);
        assertNull(TimerSettings.load().command.windows);
    }

    @Test
    void longAlarmChecksAndUnchecks() throws Exception {
        start();
        JMenuItem longAlarm = menuItem("Long alarm");
        assertTrue(longAlarm.isSelected());
        onEdt(() -> longAlarm.doClick());
        assertFalse(longAlarm.isSelected());
        // The click changes the loaded settings at once, without closing the window.
        assertFalse(TimerSettings.load().longAlarm);
        onEdt(() -> longAlarm.doClick());
        assertTrue(longAlarm.isSelected());
        assertTrue(TimerSettings.load().longAlarm);
    }

    @Test
    void tellsOfANewerVersionAtTheUpdateSourceOnly() throws Exception {
        Path source = home.resolve("version.txt");
        // The update source is a file: URL of a text file holding only a version, and it must be
        // set before start().
        System.setProperty("abtupdatechecker.url", source.toUri().toString());
        Files.writeString(source, "2.0.5\n");
        start();
        String message = closeMessage();
        // 2.0.5 is newer than 2.0.4, so the message names both.
        assertTrue(message.contains("2.0.5") && message.contains("2.0.4"), message);
        close();

        Files.writeString(source, "2.0.4\n");
        start();
        // The check runs in a background thread, so two seconds allow it to finish before checking
        // that no message appeared.
        Thread.sleep(2000);
        assertNull(visibleMessage());
    }

    @Test
    void anUncaughtExceptionIsShownAndLogged() throws Exception {
        start();
        SwingUtilities.invokeLater(() -> {
            // An exception thrown on the event thread reaches the program's handling of uncaught
            // exceptions.
            throw new IllegalStateException("Broken on purpose");
        });
        Window dialog = waitFor(() -> visibleWindow(w -> w instanceof ExceptionViewDialog));
        File log = home.resolve("Crash log for Timer.txt").toFile();
        // The crash log is written into user.home, here the test's home folder.
        waitFor(() -> log.exists());
        assertTrue(Files.readString(log.toPath()).contains("Broken on purpose"));
        // Disposed here, since closeTimer() closes only the main window.
        onEdt(() -> dialog.dispose());
    }

    // ----- Settings kept between runs

    @Test
    void closingSavesTheSettingsAndTheNextStartShowsThem() throws Exception {
        start();
        onEdt(() -> {
            // The spinner is given a Long, and on the next start its number is read back as 7.
            find(NumberFieldJComponent.class, c -> true).getJSpinner().setValue(7L);
            find(JRadioButton.class, b -> b.getText().equals("Deadline")).setSelected(true);
            deadlineField().setText("10:30");
            menuItem("Long alarm").doClick();
            TimerSettings.load().command.setString("/bin/echo");
            TimerSettings.load().parameter.setString("-n");
            TimerSettings.load().fileName.setString("/tmp/Alarm.wav");
            timer.setLocation(100, 120);
        });
        // Closing writes .Timer.xml into the test's home, and the next start reads it.
        close();
        assertTrue(home.resolve(".Timer.xml").toFile().exists());

        start();
        assertEquals(7, find(NumberFieldJComponent.class, c -> true).getNumber());
        assertTrue(find(JRadioButton.class, b -> b.getText().equals("Deadline")).isSelected());
        assertEquals("10:30", deadlineField().getText());
        assertFalse(menuItem("Long alarm").isSelected());
        assertEquals("/bin/echo", TimerSettings.load().command.getString());
        assertEquals("-n", TimerSettings.load().parameter.getString());
        assertEquals("/tmp/Alarm.wav", TimerSettings.load().fileName.getString());
        // The window comes back at the location it had when closed.
        assertEquals(new Point(100, 120), timer.getLocation());
    }

    @Test
    void readsTheSettingsFileOfTheOlderProgram() throws Exception {
        // An XMLDecoder file of the older program's class javatimer.JavaTimerSettings that sets
        // only offsetNumber, to 9.
        Files.writeString(home.resolve(".Timer.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<java version=\"1.8.0_202\" class=\"java.beans.XMLDecoder\">\n"
                + " <object class=\"javatimer.JavaTimerSettings\" id=\"JavaTimerSettings0\">\n"
                + "  <void class=\"javatimer.JavaTimerSettings\" method=\"getField\">\n"
                + "   <string>offsetNumber</string>\n"
                + "   <void method=\"set\"><object idref=\"JavaTimerSettings0\"/><long>9</long></void>\n"
                + "  </void>\n"
                + " </object>\n"
                + "</java>\n");
        start();
        // The 9 kept under offsetNumber appears in the number field.
        assertEquals(9, find(NumberFieldJComponent.class, c -> true).getNumber());
    }

    @Test
    void withoutASettingsFileTheDefaultsAreShownInTheMiddleOfTheScreen() throws Exception {
        start();
        assertEquals(1, find(NumberFieldJComponent.class, c -> true).getNumber());
        assertTrue(offset().isSelected());
        assertTrue(menuItem("Long alarm").isSelected());
        assertEquals("/usr/bin/rhythmbox", TimerSettings.load().command.getString());
        assertNull(TimerSettings.load().parameter.getString());
        assertEquals("Sounds/Alarm.wav", TimerSettings.load().fileName.getString());
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The window's centre is within a pixel of the screen's: e.g. a window 400 wide on a 1920
        // wide screen has x 760, and 760 + 200 = 960.
        assertEquals(screen.width / 2, timer.getX() + timer.getWidth() / 2, 1);
        assertEquals(screen.height / 2, timer.getY() + timer.getHeight() / 2, 1);
    }

    // ----- helpers

    private void start() throws Exception {
        // Drops a default uncaught-exception handler left by an earlier start, since every start
        // runs in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Windows of earlier starts can still be listed, so the new Timer is the one not among
        // them.
        List<Window> before = List.of(Window.getWindows());
        Timer.main(new String[0]);
        timer = waitFor(() -> (Timer) visibleWindow(w -> w instanceof Timer && !before.contains(w)));
        // The X server places a new window in steps: wait until it stays where it is.
        Point[] last = { null };
        waitFor(() -> {
            Point location = timer.getLocation();
            // Each check sleeps 200 ms and compares with the location of the check before, so the
            // window must be showing and unmoved over two checks in a row.
            boolean settled = timer.isShowing() && location.equals(last[0]);
            last[0] = location;
            Thread.sleep(200);
            return settled;
        });
    }

    private void close() throws Exception {
        // Sends the closing event a window manager would send, so the program's own close handling
        // runs and the window becomes undisplayable.
        onEdt(() -> timer.dispatchEvent(new WindowEvent(timer, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !timer.isDisplayable());
    }

    private File alarmCommandWritingTo(String fileName) throws Exception {
        File file = home.resolve(fileName).toFile();
        onEdt(() -> {
            TimerSettings.load().command.setString("/bin/sh");
            TimerSettings.load().parameter.setString("-c");
            // The command line becomes sh -c with the script in the file-name slot, and each run
            // appends one line "run" to the file.
            TimerSettings.load().fileName.setString("echo run >> '" + file + "'");
        });
        return file;
    }

    private String pressInDeadlineField(int keyCode) throws Exception {
        // A KEY_PRESSED event carries only a key code, so no character is given; dispatching it
        // calls the field's key listeners directly.
        onEdt(() -> deadlineField().dispatchEvent(new KeyEvent(deadlineField(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
        // Read after onEdt returns, so the text already shows the key's effect.
        return deadlineField().getText();
    }

    private void chooseFile(String fileName) throws Exception {
        JFileChooser chooser = waitFor(() -> {
            Window dialog = visibleWindow(w -> w instanceof JDialog && GUITestUtil.find((JDialog) w, JFileChooser.class, c -> true) != null);
            return dialog == null ? null : GUITestUtil.find((JDialog) dialog, JFileChooser.class, c -> true);
        });
        onEdt(() -> {
            chooser.setSelectedFile(new File(fileName));
            // approveSelection closes the chooser as if its approve button had been pressed.
            chooser.approveSelection();
        });
    }

    private JRadioButton offset() {
        return find(JRadioButton.class, b -> b.getText().equals("Offset"));
    }

    private MyJTextField deadlineField() {
        // The first MyJTextField found in the content pane is taken as the deadline field.
        return find(MyJTextField.class, c -> true);
    }

    private MyJList list() {
        return find(MyJList.class, c -> true);
    }

    /**
     * @return The lines of the list, read on the event thread, which empties and fills the list every second.
     */
    private List<String> lines() throws Exception {
        return fromEdt(() -> {
            List<String> lines = new ArrayList<String>();
            // Read in one event-thread task, so a refresh can't empty the list between the size
            // call and the element calls.
            for (int i = 0; i < list().getModel().getSize(); i++) {
                lines.add(list().getModel().getElementAt(i));
            }
            return lines;
        });
    }

    private AbstractButton button(String text) {
        // text.equals(b.getText()) gives false, not an exception, for a button without text.
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    private JMenuItem menuItem(String text) {
        // Only the first menu is searched; null when no item has the text, which waitFor treats as
        // not yet.
        JMenu menu = timer.getJMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getText().equals(text)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private <T extends Component> T find(Class<T> type, Predicate<T> predicate) {
        // Searches only the content pane, so the menu bar and dialogs are left out.
        return GUITestUtil.find(timer.getContentPane(), type, predicate);
    }
}
