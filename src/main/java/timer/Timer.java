/*
 * Runs a small Swing window that keeps a sorted set of deadlines, each added either as a minute
 * offset from now or as a time of day typed into a text field. A periodic MyTimer callback
 * re-posts tick onto the event thread, and tick calls update. update rebuilds the list and title,
 * drops the first expired deadline and starts the alarm. While the alarm is active, each tick
 * launches the configured external command until a process count limit is reached. All options are
 * read from and written to TimerSettings.load(), and dispose saves them.
 */
package timer;

import abtupdatechecker.AbtUpdateChecker;

import norvinia.ApplicationUtil;
import norvinia.DateUtil;
import norvinia.MyTimer;
import norvinia.ProcessUtil;
import norvinia.StringUtil;
import norvinia.exception.ExceptionUtil;
import norvinia.ui.component.MyJList;
import norvinia.ui.component.MyJTextField;
import norvinia.ui.component.NumberFieldJComponent;
import norvinia.ui.other.GUIUtil;
import norvinia.ui.other.MyJCheckBoxMenuItem;
import norvinia.ui.window.AbstractSettingsJFrame;
import norvinia.xml.XmlDeserializerMapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Timer extends AbstractSettingsJFrame {
  public final static String ALARM_SOUND_FILE_NAME = "Sounds" + File.separator + "Alarm.wav";
  private final static String APPLICATION_IMAGE_FILE_NAME = "Images" + File.separator + "Timer.gif";
  // WINDOWS XP
  public final static String WINDOW_XP_PLAYER_COMMAND = "C:\\WINDOWS\\system32\\mplay32.exe";
  public final static String WINDOW_XP_PLAYER_PARAMETER = "/play";
  // WINDOWS 10
  public final static String WINDOW_10_PLAYER_COMMAND = "C:\\Program Files (x86)\\Windows Media Player\\wmplayer.exe";
  // LINUX
  public final static String LINUX_PLAYER_COMMAND = "/usr/bin/rhythmbox";

  /**
   * Ordered by Deadline.compareTo, so iteration runs earliest first and matches the list rows that
   * update builds. Two deadlines at the same millisecond compare equal, so the second add is
   * ignored.
   */
  private TreeSet<Deadline> deadlines = new TreeSet<Deadline>();
  /**
   * Player processes started while the alarm runs; the size of this list is what caps how many are
   * launched.
   */
  private ArrayList<Process> processes = new ArrayList<Process>();
  private JMenuItem alarmMenuItem;
  private JRadioButton offsetJRadioButton;
  private NumberFieldJComponent offsetNumberFieldJComponent;
  private JRadioButton deadlineJRadioButton;
  private MyJTextField deadlineMyJTextField;
  private JButton addJButton;
  private JButton removeJButton;
  private MyJList timeoutsMyJList;
  /**
   * alarmActive drives the title and menu text. processRunActive gates startProcess. alarmBlink
   * flips every tick to alternate the title.
   */
  private boolean alarmActive;
  private boolean processRunActive;
  private boolean alarmBlink;
  private ActionListener actionListener;

  private static final long serialVersionUID = 6729267953434460835L;

  public static void main(String[] args) {
    ApplicationUtil.initGuiApplication("Timer", TimerVersion.VERSION, TimerVersion.BUILD, TimerSettings.class);
    // Lets settings XML that names the class javatimer.JavaTimerSettings load into TimerSettings.
    XmlDeserializerMapper.addClassMapping("javatimer.JavaTimerSettings", TimerSettings.class);

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new Timer().setVisible(true);
        AbtUpdateChecker.checkForUpdatesInGUIApplicationInTheBackground();
      }
    });
  }

  public Timer() {
    setIconImage(new ImageIcon(APPLICATION_IMAGE_FILE_NAME).getImage());
    setResizable(false);
    getContentPane().setLayout(new BorderLayout());
    // One key listener is shared by every input component. Typing into a field selects that
    // field's radio button. Enter adds. Up and Down shift the deadline field by one minute. The
    // keypad operators shift it by one or thirty minutes from any component.
    KeyAdapter keyAdapter = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getSource() == deadlineMyJTextField) {
          deadlineJRadioButton.setSelected(true);
        }
        else if (e.getSource() == offsetNumberFieldJComponent.getJSpinner().getEditor().getComponent(0)) {
          offsetJRadioButton.setSelected(true);
        }
        // These three switches are independent, so one key can match several of them.
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER: {
          doAdd();
          break;
        }
        }
        switch (e.getKeyCode()) {
        case KeyEvent.VK_KP_UP: 
        case KeyEvent.VK_UP: {
          if (e.getSource() == deadlineMyJTextField) {
            moveDeadline(+1, 1, false);
          }
          break;
        }
        case KeyEvent.VK_KP_DOWN:
        case KeyEvent.VK_DOWN: {
          if (e.getSource() == deadlineMyJTextField) {
            moveDeadline(-1, 1, false);
          }
          break;
        }
        }
        // Keypad operator keys round the deadline and then step it. The characters they type into
        // the text field are stripped on release by clearDeadlineField.
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ADD: {
          moveDeadline(+1, 1, true);
          e.consume();
          break;
        }
        case KeyEvent.VK_SUBTRACT: {
          moveDeadline(-1, 1, true);
          break;
        }
        case KeyEvent.VK_MULTIPLY: {
          moveDeadline(1, 30, true);
          break;
        }
        case KeyEvent.VK_DIVIDE: {
          moveDeadline(-1, 30, true);
          break;
        }
        }
      }
      public void keyReleased(KeyEvent e) {
        // The strip is deferred to a later event so that it sees the field text after the typed
        // character has been inserted.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            clearDeadlineField();
          }
        });
      }
    };
    {
      timeoutsMyJList = new MyJList();
      getContentPane().add(timeoutsMyJList, BorderLayout.EAST);
      timeoutsMyJList.setPreferredSize(new Dimension(150, 10));
      timeoutsMyJList.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          int selectedIndex = timeoutsMyJList.getSelectedIndex();
          // Remove is usable only while a row is selected; -1 means no selection.
          removeJButton.setEnabled(selectedIndex != -1);
        }
      });
    }
    {
      JPanel jPanel = new JPanel();
      getContentPane().add(jPanel, BorderLayout.CENTER);
      jPanel.setLayout(new GridLayout(3, 1));
      ButtonGroup offsetOrDeadlineButtonGroup = new ButtonGroup();
      {
        JPanel jPanel2 = new JPanel();
        jPanel.add(jPanel2);
        jPanel2.setLayout(new GridLayout(1, 2));
        offsetJRadioButton = new JRadioButton("Offset");
        jPanel2.add(offsetJRadioButton);
        offsetOrDeadlineButtonGroup.add(offsetJRadioButton);
        offsetJRadioButton.setSelected(!TimerSettings.load().deadlineSelected);
        offsetJRadioButton.setMnemonic('O');
        offsetJRadioButton.addKeyListener(keyAdapter);
        offsetNumberFieldJComponent = new NumberFieldJComponent();
        jPanel2.add(offsetNumberFieldJComponent);
        // The offset is in minutes, because doAdd passes it to the Deadline(int minutes)
        // constructor; the minimum keeps it at least 1.
        offsetNumberFieldJComponent.setMinimum(1);
        offsetNumberFieldJComponent.setNumber(TimerSettings.load().offsetNumber);
        offsetNumberFieldJComponent.addKeyListener(keyAdapter);
        offsetNumberFieldJComponent.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            offsetJRadioButton.setSelected(true);
            TimerSettings.load().offsetNumber = offsetNumberFieldJComponent.getNumber();
          }
        });
      }
      {
        JPanel jPanel2 = new JPanel();
        jPanel.add(jPanel2);
        jPanel2.setLayout(new GridLayout(1, 2));
        deadlineJRadioButton = new JRadioButton("Deadline");
        jPanel2.add(deadlineJRadioButton);
        offsetOrDeadlineButtonGroup.add(deadlineJRadioButton);
        deadlineJRadioButton.setSelected(TimerSettings.load().deadlineSelected);
        deadlineJRadioButton.setMnemonic('D');
        deadlineJRadioButton.addKeyListener(keyAdapter);
        deadlineMyJTextField = new MyJTextField();
        jPanel2.add(deadlineMyJTextField);
        deadlineMyJTextField.setText(TimerSettings.load().deadlineString);
        deadlineMyJTextField.addKeyListener(keyAdapter);
      }
      {
        JPanel jPanel2 = new JPanel();
        jPanel.add(jPanel2);
        addJButton = new JButton("Add");
        jPanel2.add(addJButton);
        addJButton.setMnemonic('a');
        addJButton.addKeyListener(keyAdapter);
        addJButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            doAdd();
          }
        });
        removeJButton = new JButton("Remove");
        jPanel2.add(removeJButton);
        removeJButton.setMnemonic('r');
        removeJButton.addKeyListener(keyAdapter);
        removeJButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            int index = timeoutsMyJList.getSelectedIndex();
            if (index == -1) return;
            // The selected row index is walked down alongside the set iterator, and the element is
            // removed when the index reaches 0. For example, index 2 calls next() three times and
            // removes the third deadline. This relies on list rows matching the set's order.
            for (Iterator<Deadline> iterator = deadlines.iterator(); iterator.hasNext() && index >= 0; index--) {
              iterator.next();
              if (index == 0) {
                iterator.remove();
                update();
                break;
              }
            }
          }
        });
        removeJButton.setEnabled(false);
      }
    }
    {
      JMenuBar jMenuBar = new JMenuBar();
      setJMenuBar(jMenuBar);
      JMenu fileJMenu = new JMenu("File");
      jMenuBar.add(fileJMenu);
      {
        alarmMenuItem = new JMenuItem("Test alarm");
        fileJMenu.add(alarmMenuItem);
        alarmMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The same menu item toggles: it starts the alarm when idle and stops it when active,
            // and update relabels it.
            if (!alarmActive) {
              startAlarm();
            }
            else {
              stopAlarm();
            }
            update();
          }
        });
        JMenuItem setCommandJMenuItem = new JMenuItem("Set command..."); 
        fileJMenu.add(setCommandJMenuItem);
        setCommandJMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            String newCommand = GUIUtil.selectAFile(TimerSettings.load().command.getString(), false, "Select command", "Select");
            // A null result means the dialog was cancelled, so the stored command is kept.
            if (newCommand == null) return;
            TimerSettings.load().command.setString(newCommand);
          }
        });
        JMenuItem setParameterJMenuItem = new JMenuItem("Set parameter..."); 
        fileJMenu.add(setParameterJMenuItem);
        setParameterJMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            String currentParameter = TimerSettings.load().parameter.getString();
            String newParameter = JOptionPane.showInputDialog(GUIUtil.getFocusedWindow(), "Set parameter", currentParameter);
            if (newParameter == null) return;
            // An empty answer stores null, so startProcess then passes no parameter argument at
            // all.
            if (newParameter.length() == 0) {
              newParameter = null;
            }
            TimerSettings.load().parameter.setString(newParameter);
          }
        });
        JMenuItem setFileNameJMenuItem = new JMenuItem("Set file name...");
        fileJMenu.add(setFileNameJMenuItem);
        setFileNameJMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            String fileName = GUIUtil.selectAFile(TimerSettings.load().fileName.getString(), false, "Select file name", "Select");
            if (fileName == null || fileName.length() == 0) return;
            TimerSettings.load().fileName.setString(fileName);
          }
        });
        final MyJCheckBoxMenuItem longAlarmMyJCheckBoxMenuItem = new MyJCheckBoxMenuItem("Long alarm");
        fileJMenu.add(longAlarmMyJCheckBoxMenuItem);
        longAlarmMyJCheckBoxMenuItem.setSelected(TimerSettings.load().longAlarm);
        longAlarmMyJCheckBoxMenuItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Flips the stored flag and re-syncs the check mark to it, so the check mark always
            // shows the stored value.
            TimerSettings.load().longAlarm = !TimerSettings.load().longAlarm;
            longAlarmMyJCheckBoxMenuItem.setSelected(TimerSettings.load().longAlarm);
          }
        });
      }
    }
    update();

    // Focus is requested on a later event, on whichever field matches the saved mode.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (TimerSettings.load().deadlineSelected) {
          deadlineMyJTextField.requestFocus();
        }
        else {
          offsetNumberFieldJComponent.requestFocus();
        }
      }
    });
    // Whatever thread MyTimer calls from, tick is re-posted with invokeLater, so it always runs on
    // the Swing event thread.
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            tick();
          }
        });
      }
    };
    // Registered with argument 10. dispose removes it again, so the window stops ticking once
    // closed.
    MyTimer.addActionListener(10, actionListener);
  }

  /**
   * Removes the four keypad operator characters. The caret is put back only if it still fits
   * inside the shorter text: for "12:30+" with the caret at 6, the new length 5 is not greater
   * than 6, so the caret is left where setText puts it.
   */
  private void clearDeadlineField() {
    int oldCaretPosition = deadlineMyJTextField.getCaretPosition();
    String oldText = deadlineMyJTextField.getText();
    String newText = oldText;
    newText = StringUtil.replace(newText, "*", "");
    newText = StringUtil.replace(newText, "/", "");
    newText = StringUtil.replace(newText, "-", "");
    newText = StringUtil.replace(newText, "+", "");
    if (!newText.equals(oldText)) {
      deadlineMyJTextField.setText(newText);
      if (newText.length() > oldCaretPosition) {
        deadlineMyJTextField.setCaretPosition(oldCaretPosition);
      }
    }
  }

  /**
   * Parses the field as a time, or uses now if the field is empty. It floors the minutes to a
   * multiple of minutesModulo, zeroes the seconds, then adds move times minutesModulo minutes. For
   * 12:47:15 with modulo 30, +1 gives 13:00:00 and -1 gives 12:00:00; with modulo 1, +1 gives
   * 12:48:00.
   */
  private void moveDeadline(int move, int minutesModulo, boolean keepCaretRelativeToEnd) {
    if (keepCaretRelativeToEnd && deadlineMyJTextField.getCaretPosition() > 0) {
      deadlineMyJTextField.setCaretPosition(deadlineMyJTextField.getCaretPosition() - 1);
    }
    // Operator characters must be gone before parsing, or the text fails to parse.
    clearDeadlineField();
    deadlineMyJTextField.requestFocus();
    deadlineJRadioButton.setSelected(true);
    int oldCaretPosition = deadlineMyJTextField.getCaretPosition();
    Date date;
    {
      String currentText = deadlineMyJTextField.getText();
      if (currentText.length() > 0) {
        try {
          date = DateUtil.stringToDate(DateUtil.TIME_FORMAT, currentText, true);
        }
        catch (ParseException e) {
          GUIUtil.showErrorMessage(e.getMessage());
          return;
        }
      }
      else {
        date = new Date();
      }
    }
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.MINUTE, (c.get(Calendar.MINUTE) / minutesModulo) * minutesModulo);
    c.set(Calendar.SECOND, 0);
    c.add(Calendar.MINUTE, move * minutesModulo);
    Date newDate = c.getTime();
    deadlineMyJTextField.setText(DateUtil.dateToTimeString(newDate));
    // The old caret position is reapplied only when it lies inside the reformatted text.
    if (oldCaretPosition < deadlineMyJTextField.getText().length()) {
      deadlineMyJTextField.setCaretPosition(oldCaretPosition);
    }
  }

  /**
   * Expired means timeToTimeout is 0 or less. The first expired deadline is removed and starts the
   * alarm, and the loop stops there, so later deadlines are missing from the list until the next
   * update. Because the set is ascending, the title shows the nearest deadline's remaining time.
   */
  private void update() {
    timeoutsMyJList.removeAll();
    String title = null;
    for (Iterator<Deadline> iterator = deadlines.iterator(); iterator.hasNext();) {
      Deadline deadline = iterator.next();
      if (deadline.timeToTimeout() <= 0) {
        iterator.remove();
        startAlarm();
        break;
      }
      if (title == null) {
        title = deadline.timeToTimeoutString();
      }
      timeoutsMyJList.add(deadline.toString());
    }
    // With alarmBlink flipped on every tick, the title alternates between the alarm text and "-".
    if (alarmActive) {
      if (alarmBlink) {
        title = "Alarm!!!!";
      }
      else {
        title = "-";
      }
      alarmMenuItem.setText("Stop alarm");
    }
    else {
      alarmMenuItem.setText("Test alarm");
    }
    // With no deadlines and no alarm, the title falls back to the application default.
    if (title == null) {
      title = ApplicationUtil.getDefaultApplicationFrameTitle();
    }
    setTitle(title);
    int selectedIndex = timeoutsMyJList.getSelectedIndex();
    removeJButton.setEnabled(selectedIndex != -1);
  }

  /**
   * Runs on each MyTimer callback. While the alarm is active it launches a player process and
   * flips the blink state.
   */
  private void tick() {
    update();
    if (alarmActive) {
      startProcess();
      alarmBlink = !alarmBlink;
    }
  }

  /**
   * Returns false while processRunActive is clear. Once the count reaches 15 with long alarm, or 5
   * otherwise, it clears the flag and kills every process. With long alarm off, ticks one to five
   * each start a process and the sixth stops them all.
   */
  private boolean startProcess() {
    if (!processRunActive) return false;
    if (processes.size() >= (TimerSettings.load().longAlarm ? 15 : 5)) {
      processRunActive = false;
      stopProcess();
      return false;
    }
    try {
      String command = TimerSettings.load().command.getString();
      // Arguments go in a fixed order, parameter then file name, each only when non-null.
      ArrayList<String> args = new ArrayList<String>();
      {
        String parameter = TimerSettings.load().parameter.getString();
        if (parameter != null) args.add(parameter);
      }
      {
        String fileName = TimerSettings.load().fileName.getString();
        if (fileName != null) args.add(fileName);
      }
      Process process = ProcessUtil.startCommand(command, args.toArray(new String[args.size()]));
      processes.add(process);
      return true;
    }
    catch (Exception e) {
      // After a failure processRunActive is still set, so the next tick tries to start the command
      // again.
      ExceptionUtil.printLogAndShowException(e);
      return false;
    }
  }

  /**
   * processRunActive is set on every call, including repeats. The rest runs only when the alarm
   * goes from inactive to active: flags are set, a message is shown, and then stopAlarm clears
   * alarmActive and ends the processes.
   */
  private void startAlarm() {
    processRunActive = true;
    if (alarmActive) return;
    alarmActive = true;
    alarmBlink = false;
    GUIUtil.showInformation("Alarm!!!");
    stopAlarm();
  }

  private void stopAlarm() {
    alarmActive = false;
    stopProcess();
  }

  /**
   * exitValue throws IllegalThreadStateException while a process still runs, and only then is it
   * destroyed. Every entry is removed from the list either way.
   */
  private void stopProcess() {
    for (Iterator<Process> iterator = processes.iterator(); iterator.hasNext();) {
      Process process = iterator.next();
      try {
        process.exitValue();
      }
      catch (IllegalThreadStateException e) {
        process.destroy();
      }
      iterator.remove();
    }
  }

  private void doAdd() {
    // getSelectedObjects returns null when the offset button is not selected, which selects
    // deadline mode.
    if (offsetJRadioButton.getSelectedObjects() == null) { // Add deadline
      try {
        String s = deadlineMyJTextField.getText();
        // A five-character value with a colon at index 2 gets ":00" appended and written back, so
        // "07:30" becomes "07:30:00".
        if (s.length() == 5 && s.charAt(2) == ':') {
          s += ":00";
          deadlineMyJTextField.setText(s);
        }
        Date timeOfDayDate = DateUtil.stringToDate(DateUtil.TIME_FORMAT, s, true);
        GregorianCalendar calendar = new GregorianCalendar();
        DateUtil.clearTime(calendar);
        Date today = calendar.getTime();
        // The result is local midnight today, plus the parsed time's millis, plus the default
        // zone's offset at that instant.
        Date date = new Date(today.getTime() + timeOfDayDate.getTime() + TimeZone.getDefault().getOffset(timeOfDayDate.getTime()));
        // A time already passed today is rejected, not moved to tomorrow.
        if (date.before(new Date())) {
          GUIUtil.showErrorMessage("Deadline is in the past");
          return;
        }
        deadlines.add(new Deadline(date));
      }
      catch (ParseException e) {
        GUIUtil.showErrorMessage(e.getMessage());
      }
    }
    else { // Add timeout
      // The offset deadline is added on a later event, so the update call below runs before it is
      // in the set. It appears on a following tick.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The long spinner value is cast to int minutes.
          Deadline deadline = new Deadline((int) (offsetNumberFieldJComponent.getNumber()));
          deadlines.add(deadline);
        }
      });
    }
    update();
  }

  /**
   * Stops the alarm processes and unregisters the tick listener before the window goes away. It
   * stores the mode and field text, saves, and only then disposes the frame.
   */
  public void dispose() {
    stopAlarm();
    MyTimer.removeActionListener(actionListener);
    TimerSettings.load().deadlineSelected = deadlineJRadioButton.isSelected();
    TimerSettings.load().deadlineString = deadlineMyJTextField.getText();
    TimerSettings.save();
    super.dispose();
  }
}
