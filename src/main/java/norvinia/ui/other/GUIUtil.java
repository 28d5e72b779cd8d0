/*
 * Static Swing and AWT helpers for the whole program. File and directory choosers pick a start
 * folder from the given path, the shared default path or the working directory. Message, confirm
 * and select dialogs pass their text through validateDialogTextSize and attach to the active
 * window, and timed messages are closed by a background thread. Keyboard accelerators are layered
 * over a component's existing input and action maps. Full-screen mode keeps the frame and its
 * device in static fields, so cancelFullScreen only works after showFullScreen; the rest covers
 * trees, text measuring, fonts, layout and event-thread dispatch.
 */
package norvinia.ui.other;

import norvinia.FileUtil;
import norvinia.MyThread;
import norvinia.ReflectionUtil;
import norvinia.StringUtil;
import norvinia.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class GUIUtil {

    /**
     * Result of showYesNoCancelDialog; closing the dialog window without pressing a button is
     * reported as CANCEL, the same as the Cancel button.
     */
    public static enum YesNoDialogAnswer {
        YES, NO, CANCEL
    }

    /**
     * Shared base folder for the file choosers: relative paths that don't resolve on their own are
     * resolved against it, and it is the start folder when no path is given; null or empty means
     * no default is set.
     */
    public static String defaultSelectAFileOrDirectoryPath;

    /**
     * Set by showFullScreen and read by cancelFullScreen. It is never reset to null, so once set
     * it keeps its last value for later calls.
     */
    private static GraphicsDevice device;
    /**
     * Non-null from showFullScreen until cancelFullScreen; inFullScreenMode reports full-screen
     * mode by testing it.
     */
    private static JFrame fullScreenFrame;
    /**
     * Created lazily on the first call to makePanelChangeSizeOnTooManyComponents and then shared
     * by every container passed to it; it acts on the event's source component, so one instance
     * serves them all.
     */
    private static ComponentListener containerComponentListener;

    /**
     * Limits enforced by validateDialogTextSize on every dialog text and title: total characters,
     * number of lines, and characters in any single line.
     */
    public static final int MAX_DIALOG_TEXT_LENGTH = 10000;
    public static final int MAX_DIALOG_TEXT_HEIGHT = 200;
    public static final int MAX_DIALOG_TEXT_WIDTH  = 1000;

    // Methods
    // ----------------------------------------------------------------------

    public static Window getFocusedWindow() {
        // May return null when no window of this application is active; the dialog methods pass
        // that result on as the parent unchanged.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * @param file The file name with or without path.
     * @param dialogTitle The dialog title
     *
     * @return Null if cancel, else return the selected file name.
     */
    public static String selectAFile(String file, boolean mustExist, String dialogTitle) {
        // Passes a null approve text, so showDialog gets no custom button label.
        return selectAFile(file, mustExist, dialogTitle, null);
    }

    /**
     * @param file The file name with or without path.
     * @param dialogTitle The dialog title
     *
     * @return Null if cancel, else return the selected file name.
     */
    public static String selectAFile(String file, boolean mustExist, String dialogTitle, String approveButtonText) {
        // Files only, the existence check as requested, and a file-type filter taken from the
        // extension of the given name.
        return selectAFileOrDirectory(
            GUIUtil.getFocusedWindow(), file,
            JFileChooser.FILES_ONLY, mustExist, true, dialogTitle, approveButtonText
        );
    }

    /**
     * @param path The path with or without drive letter
     * @param dialogTitle The dialog title
     *
     * @return Null if cancel, else return the selected path.
     */
    public static String selectADirectory(String path, boolean mustExist, String dialogTitle) {
        return selectADirectory(path, mustExist, dialogTitle, null);
    }

    /**
     * @param path The path with or without drive letter
     * @param dialogTitle The dialog title
     *
     * @return Null if cancel, else return the selected path.
     */
    public static String selectADirectory(String path, boolean mustExist, String dialogTitle, String approveButtonText) {
        // Directories only; the extension filter is off because a directory path gives no
        // extension to filter on.
        return selectAFileOrDirectory(
            GUIUtil.getFocusedWindow(), path,
            JFileChooser.DIRECTORIES_ONLY, mustExist, false, dialogTitle, approveButtonText
        );
    }

    /**
     * Builds a chooser, chooses its start folder and preselected name from path, shows it modally
     * and returns the absolute path of the choice, or null if the user cancels. In directory mode
     * the result always ends with a separator.
     */
    private static String selectAFileOrDirectory(Component parent, String path, final int fileSelectionMode, final boolean mustExist, boolean setFilterFromFileExtension, String dialogTitle, String approveButtonText) {
        // approveSelection is overridden so that, when mustExist is set and the chosen file is
        // missing, an error is shown and the dialog stays open, because super.approveSelection is
        // not reached.
        JFileChooser chooser = new JFileChooser() {

            private static final long serialVersionUID = -8132855969954010280L;

            public void approveSelection(){
                if (mustExist && ! getSelectedFile().exists()) {
                    switch (fileSelectionMode) {
                        case JFileChooser.FILES_ONLY:
                            showErrorMessage("Select a existing file");

                            break;

                        case JFileChooser.DIRECTORIES_ONLY:
                            showErrorMessage("Select a existing directory");

                            break;

                        case JFileChooser.FILES_AND_DIRECTORIES:
                            showErrorMessage("Select a existing file or directory");

                            break;

                        default:
                            throw new RuntimeException("Unknown fileSelectionMode " + fileSelectionMode);

                    }
                } else {
                    super.approveSelection();
                }
            }

        };

        // An empty or null title leaves the chooser's own default title.
        if (dialogTitle != null && dialogTitle.length() > 0) {
            chooser.setDialogTitle(dialogTitle);
        }

        chooser.setFileSelectionMode(fileSelectionMode);

        // A given path decides the start folder. If it names something that exists, its folder is
        // used; if not, the path is resolved against the default path; if that fails too, the
        // nearest existing parent folder is used.
        if (path != null && ! path.equals("")) { // If path is specified

            /*
             * If filepath refers to an existing file.
             */

            String selectedFilePath = null;

            // In the file modes the path may name a file, so the start folder is the folder part
            // of the existing file rather than the file itself.
            if (fileSelectionMode != JFileChooser.DIRECTORIES_ONLY) {
                String absoluteFileName = FileUtil.calculateAbsoluteFileName(path);

                if (FileUtil.exists(absoluteFileName)) {
                    selectedFilePath = FileUtil.calculatePath(absoluteFileName);
                } else if (defaultSelectAFileOrDirectoryPath != null && defaultSelectAFileOrDirectoryPath.length() > 0) { // If defaultAFileOrDirectoryPath is specified

                    absoluteFileName = FileUtil.calculateAbsoluteFileName(
                        defaultSelectAFileOrDirectoryPath, path
                    );

                    if (FileUtil.exists(absoluteFileName)) {
                        selectedFilePath = FileUtil.calculatePath(absoluteFileName);
                    }
                }
            } else { // directory only
                // In directory mode the existing directory itself becomes the start folder.
                String absolutePath = FileUtil.calculateAbsolutePath(path);

                if (FileUtil.exists(absolutePath)) {
                    selectedFilePath = absolutePath;
                } else if (defaultSelectAFileOrDirectoryPath != null && defaultSelectAFileOrDirectoryPath.length() > 0) { // If defaultAFileOrDirectoryPath is specified

                    absolutePath = FileUtil.calculateAbsolutePath(
                        defaultSelectAFileOrDirectoryPath, path
                    );

                    if (FileUtil.exists(absolutePath)) {
                        selectedFilePath = absolutePath;
                    }
                }
            }

            /*
             * If filepath doesn't refer to an existing file.
             */

            if (selectedFilePath == null) {
                // We look for the first existing parent directory from filepath

                String searchForCurrentDirectoryPath = FileUtil.calculatePath(path);

                // No existing target was found: the folder part of path is made absolute, against
                // the default path when one is set, and findExistingParent walks up from there to
                // a folder that exists.
                selectedFilePath = defaultSelectAFileOrDirectoryPath == null
                    || defaultSelectAFileOrDirectoryPath.length() == 0 ?
                    FileUtil.calculateAbsolutePath(searchForCurrentDirectoryPath)
                    : FileUtil.calculateAbsolutePath(defaultSelectAFileOrDirectoryPath, searchForCurrentDirectoryPath);

                selectedFilePath = FileUtil.findExistingParent(selectedFilePath);
            }

            // Select the file or directory

            chooser.setCurrentDirectory(new File(selectedFilePath));

            // The name part of path is appended to the start folder and preselected, so a file
            // that doesn't exist yet still shows its name in the name field.
            if (fileSelectionMode != JFileChooser.DIRECTORIES_ONLY) {
                chooser.setSelectedFile(new File(
                    selectedFilePath + FileUtil.calculateFileName(path)
                ));

                // The filter is skipped when path has no extension or its extension is the "*"
                // wildcard.
                if (setFilterFromFileExtension) {
                    String extension = FileUtil.calculateExtension(path, false);

                    if (extension.length() > 0 && ! extension.equals("*")) {
                        setFilter(chooser, extension);
                    }
                }
            }
        } else { // File path not specified
            // Without a path, the start folder is the default path if one is set, otherwise the
            // process's current path.
            if (defaultSelectAFileOrDirectoryPath != null && defaultSelectAFileOrDirectoryPath.length() > 0) { // If defaultAFileOrDirectoryPath is specified
                chooser.setCurrentDirectory(new File(defaultSelectAFileOrDirectoryPath));
            } else {
                chooser.setCurrentDirectory(new File(FileUtil.currentPath()));
            }
        }

        // Blocks until the user approves or cancels; with mustExist, approval only happens for an
        // existing selection.
        int returnVal = chooser.showDialog(parent, approveButtonText);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String selectedFileName = chooser.getSelectedFile().getAbsolutePath();

            // Only directory mode changes the result: a separator is appended so callers can
            // append a file name directly, e.g. "/home/u/data" becomes "/home/u/data/".
            switch (fileSelectionMode) {
                case JFileChooser.FILES_ONLY:

                    break;

                case JFileChooser.DIRECTORIES_ONLY:

                    if (! selectedFileName.endsWith(File.separator)) {
                        selectedFileName += File.separator;
                    }

                    break;

                case JFileChooser.FILES_AND_DIRECTORIES:

                    break;

                default:
                    throw new RuntimeException("Unknown fileSelectionMode " + fileSelectionMode);

            }

            return selectedFileName;
        } else { // If cancelled
            return null;
        }
    }

    /**
     * Adds a filter for the single extension, described as the extension with its first character
     * in upper case plus " files". The accept-all filter is then removed and added again so that
     * it comes after the new filter in the chooser's list.
     */
    private static void setFilter(JFileChooser chooser, String extension) {
        String description = StringUtil.firstCharUpperCase(extension) + " files";

        chooser.addChoosableFileFilter(new FileNameExtensionFilter(description, extension));

        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
    }

    /**
     * The three public message helpers differ only in default title and JOptionPane message type;
     * all of them end in showMessage.
     */
    public static void showInformation(String text) {
        showInformation(text, "Information");
    }

    private static void showInformation(String text, String title) {
        showMessage(text, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarning(String text) {
        showWarning(text, "Warning");
    }

    public static void showWarning(String text, String title) {
        showMessage(text, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showErrorMessage(String text) {
        showErrorMessage(text, "Error");
    }

    public static void showErrorMessage(String text, String title) {
        showMessage(text, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Validates both strings before showing anything, so text that is too large raises an
     * exception instead of opening a dialog. showMessageDialog is modal and blocks the caller
     * until the dialog closes.
     */
    private static void showMessage(String text, String title, int JOptionPaneMessageType) {
        validateDialogTextSize(text);
        validateDialogTextSize(title);

        JOptionPane.showMessageDialog(
            GUIUtil.getFocusedWindow(), text, title, JOptionPaneMessageType
        );
    }

    /**
     * @return If the dialog was already closed by user returns false else return true.
     */
    public static boolean showInformationInTime(String message, int timeInMilliseconds) {
        return showMessageInTime(
            message, "Information", JOptionPane.INFORMATION_MESSAGE, timeInMilliseconds
        );
    }

    /**
     * @return If the dialog was already closed by user returns false else return true.
     */
    public static boolean showErrorMessageInTime(String message, int timeInMilliseconds) {
        return showMessageInTime(message, "Error", JOptionPane.ERROR_MESSAGE, timeInMilliseconds);
    }

    /**
     * Creates a thread that closes a dialog after a timeInMilliseconds.
     *
     * @return If the dialog was already closed by user returns false else return true.
     */
    public static boolean showMessageInTime(final String text, final String title, int type, final int timeInMilliseconds) {
        // Of the JOptionPane message types, ERROR, INFORMATION, WARNING and QUESTION are 0 to 3
        // and PLAIN is -1, so only values above 3 are rejected here.
        if (type > JOptionPane.QUESTION_MESSAGE) {
            throw new IllegalArgumentException("type > JOptionPane.QUESTION_MESSAGE " + type);
        }

        // Each doLoop call sleeps one second while count is below timeInMilliseconds / 1000.
        // Integer division drops the remainder: 2500 ms gives two sleeps, and anything under 1000
        // ms gives none. After that it hides the dialog and asks itself to stop.
        MyThread countThread = new MyThread("Show in time thread") {

            int count = 0;

            public void doLoop() {
                if (count < timeInMilliseconds / 1000) {
                    count++;

                    Util.sleep(1000);
                } else {
                    // Window changes must run on the event thread, so the search and hide are
                    // queued there rather than done on the counting thread.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                // All windows of the application are searched, and the first
                                // visible JDialog with the same title is hidden. Any visible
                                // dialog sharing the title, such as another "Error" message, can
                                // be the one that matches.
                                Window[] windows = Frame.getWindows();

                                for (int i = 0; i < windows.length; i++) {
                                    Window window = windows[i];

                                    if (window.isVisible() && window instanceof JDialog) {
                                        JDialog dialog = (JDialog)window;

                                        if (dialog.getTitle().equals(title)) {
                                            // Hiding the modal dialog makes the blocked
                                            // showMessage call in the calling thread return.
                                            dialog.setVisible(false);

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    );

                    setRequestedToStop(true);
                }
            }

        };

        // The timer must start before showMessage, because showMessage does not return until the
        // dialog closes.
        countThread.start();

        showMessage(text, title, type);

        // When showMessage returns while the counting thread is still alive, the dialog was closed
        // before the timer finished; the thread is told to stop and true is returned. If the
        // thread has already ended, the result is false.
        if (countThread.isAlive()) {
            countThread.setRequestedToStop(true);

            return true;
        } else {
            return false;
        }

    }

    /**
     * With a non-null choices array the dialog shows those values; the chosen value, or null on
     * cancel or close, is returned as is.
     */
    public static Object showSelectDialog(String title, String text, Object[] choices, Object initialChoice) {
        validateDialogTextSize(title);
        validateDialogTextSize(text);

        return JOptionPane.showInputDialog(
            GUIUtil.getFocusedWindow(), text, title, JOptionPane.QUESTION_MESSAGE, null,
            choices, initialChoice
        );
    }

    public static YesNoDialogAnswer showYesNoCancelDialog(String question) {
        return showYesNoCancelDialog(question, "Question");
    }

    public static YesNoDialogAnswer showYesNoCancelDialog(Component parent, String question) {
        return showYesNoCancelDialog(parent, question, "Question");
    }

    public static YesNoDialogAnswer showYesNoCancelDialog(String question, String title) {
        return showYesNoCancelDialog(getFocusedWindow(), question, title);
    }

    /**
     * Any result other than the four known JOptionPane values raises an exception rather than
     * being mapped to an answer.
     */
    private static YesNoDialogAnswer showYesNoCancelDialog(Component parent, String question, String title) {
        validateDialogTextSize(question);
        validateDialogTextSize(title);

        int result = JOptionPane.showConfirmDialog(
            parent,
            question,
            title,
            JOptionPane.YES_NO_CANCEL_OPTION
        );

        switch (result) {
            case JOptionPane.YES_OPTION:
                return YesNoDialogAnswer.YES;
            case JOptionPane.NO_OPTION:
                return YesNoDialogAnswer.NO;
            case JOptionPane.CANCEL_OPTION:
                return YesNoDialogAnswer.CANCEL;
            case JOptionPane.CLOSED_OPTION:
                return YesNoDialogAnswer.CANCEL;
            default:
                throw new RuntimeException("Unknown option: " + result);
        }
    }

    /**
     * Returns true if ok.
     */
    public static boolean showOkCancelDialog(String question) {
        return showOkCancelDialog(question, "Question");
    }

    /**
     * Returns true if ok.
     */
    public static boolean showOkCancelDialog(String question, String title) {
        return showOkCancelDialog(getFocusedWindow(), question, title);
    }

    /**
     * Returns true if ok.
     */
    private static boolean showOkCancelDialog(Component parent, String question, String title) {
        validateDialogTextSize(question);
        validateDialogTextSize(title);

        int result = JOptionPane.showConfirmDialog(
            parent,
            question,
            title,
            JOptionPane.OK_CANCEL_OPTION
        );

        // Any result other than OK, including closing the dialog window, returns false.
        return result == JOptionPane.OK_OPTION;
    }

    /**
     * @param dialogText If message is wrong, throws NullPointerException or RuntimeException.
     */
    private static void validateDialogTextSize(String dialogText) {
        // Rejects null with a NullPointerException, then checks the three size limits in order and
        // includes the whole text in the exception message.
        if (dialogText == null) {
            throw new NullPointerException("dialogText == null");
        }

        if (dialogText.length() > MAX_DIALOG_TEXT_LENGTH) {
            throw new RuntimeException(
                "dialogText.length() > MAX_DIALOG_TEXT_LENGTH (" + dialogText.length() + " > "
                + MAX_DIALOG_TEXT_LENGTH + ")\n" + "dialogText: " + dialogText
            );
        }

        // A limit of -1 keeps trailing empty strings, so "a\n" counts as two lines. A text of 201
        // short lines fails the height check, and the line index in the width error counts from 0.
        String[] lines = dialogText.split("\n", -1);

        if (lines.length > MAX_DIALOG_TEXT_HEIGHT) {
            throw new RuntimeException(
                "Lines in dialogText > MAX_DIALOG_TEXT_HEIGHT (" + lines.length + " > "
                + MAX_DIALOG_TEXT_HEIGHT + ")\n" + "dialogText: " + dialogText
            );
        }

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > MAX_DIALOG_TEXT_WIDTH) {
                throw new RuntimeException(
                    "Line " + i + " in dialogText's width > MAX_DIALOG_TEXT_WIDTH ("
                    + lines[i].length() + " > " + MAX_DIALOG_TEXT_WIDTH + ")\n" + "dialogText: "
                    + dialogText
                );
            }
        }
    }

    /**
     * Uses the button as its own input component, so the key works only while the button has
     * focus, because the binding is installed in the WHEN_FOCUSED map.
     */
    public static void addAccelerator(JButton button, int charCode, int modifiers, String tip) {
        addAccelerator(button, button, charCode, modifiers, tip);
    }

    /**
     * The hot key is read on inputComponent and runs the button's action listeners through
     * GUIUtilAction.
     */
    public static void addAccelerator(JComponent inputComponent, JButton button, int charCode, int modifiers, String tip) {
        addAccelerator(inputComponent, charCode, modifiers, tip, new GUIUtilAction(button));
    }

    /**
     * Each call installs a new input map and a new action map whose parents are the component's
     * current maps, so earlier bindings still resolve underneath. tip is the key that links the
     * keystroke to the action. If tip is used again for another keystroke, the new action shadows
     * the old one, and both keystrokes then run the newest action.
     */
    public static void addAccelerator(JComponent component, int charCode, int modifiers, String tip, AbstractAction action) {
        // Add accelerator (hot key) on component
        // --------------------------------------------------

        InputMap inputMap = new InputMap();

        inputMap.setParent(component.getInputMap());
        inputMap.put(KeyStroke.getKeyStroke(charCode, modifiers), tip);

        component.setInputMap(JComponent.WHEN_FOCUSED, inputMap);

        // Bind the action to the accelerator key
        // --------------------------------------------------

        ActionMap actionMap = new ActionMap();

        actionMap.setParent(component.getActionMap());
        actionMap.put(tip, action);

        component.setActionMap(actionMap);
    }

    /**
     * Forwards the accelerator's ActionEvent to every listener currently registered on the button.
     * The button is not clicked, so its pressed look does not change and the event's source is the
     * component that received the key.
     */
    private static class GUIUtilAction extends AbstractAction {
        public JButton button;

        private static final long serialVersionUID = -7259480592949440746L;

        public GUIUtilAction(JButton button) {
            this.button = button;
        }

        public void actionPerformed(ActionEvent e) {
            ActionListener[] listeners = button.getActionListeners();

            for (int i = 0; i < listeners.length; i++) {
                listeners[i].actionPerformed(e);
            }
        }

    }

    /**
     * Maps the keystroke to "none" in the component's current WHEN_FOCUSED map. After
     * addAccelerator that is the top layer, so the binding shadows any entry for the same key in
     * the parent maps.
     */
    public static void removeAccelerator(JComponent component, int charCode, int modifiers) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(charCode, modifiers);

        component.getInputMap().put(keyStroke, "none");
    }

    /**
     * ActionMap.allKeys already includes the keys of parent maps, so with the recursion, parent
     * entries are printed again under each level.
     */
    public static void printActionMap(ActionMap actionMap) {
        Object[] allKeys = actionMap.allKeys();

        for (int i = 0; i < allKeys.length; i++) {
            Action action = actionMap.get(allKeys[i]);
            System.out.println("  " + allKeys[i].toString() + " " + allKeys[i].getClass() + " " + action);
        }

        ActionMap parent = actionMap.getParent();

        if (parent != null) {
            printActionMap(parent);
        }
    }

    /**
     * InputMap.allKeys can return null when no bindings exist, hence the check; as with actions,
     * parent keys are listed again by the recursion.
     */
    public static void printInputMap(InputMap inputMap) {
        KeyStroke[] allKeys = inputMap.allKeys();

        if (allKeys != null) {
            for (int i = 0; i < allKeys.length; i++) {
                System.out.println(" " + allKeys[i].toString() + " " + allKeys[i].getClass());
            }
        }

        InputMap parent = inputMap.getParent();

        if (parent != null) {
            printInputMap(parent);
        }
    }

    public static void expandTree(JTree tree) {
        // The root must be a DefaultMutableTreeNode, or the cast fails.
        expandTree(tree, (DefaultMutableTreeNode)tree.getModel().getRoot());
    }

    /**
     * Depth-first: each node is expanded before its children, so the whole subtree under node ends
     * up expanded.
     */
    public static void expandTree(JTree tree, DefaultMutableTreeNode node) {
        expandTreeNode(tree, node);

        for (int i = 0; i < node.getChildCount(); i++) {
            expandTree(tree, (DefaultMutableTreeNode)node.getChildAt(i));
        }
    }

    public static void expandTreeNode(JTree tree, DefaultMutableTreeNode node) {
        tree.expandPath(new TreePath(node.getPath()));
    }

    public static void collapseTree(JTree tree) {
        // Rows are collapsed from the bottom up so that collapsing one row does not shift the
        // indices of the rows still to be visited. When the root is hidden, the lower bound is -1
        // instead of 0.
        int row = tree.isRootVisible() ? 0 : -1;

        for (int i = tree.getRowCount() - 1; i >= row; i--) {
            tree.collapseRow(i);
        }
    }

    public static Dimension getScreenSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    public static void packAndCenterOnScreen(Window window) {
        // pack comes first because centering uses the window's size.
        window.pack();

        centerOnScreen(window);
    }

    public static void centerOnScreen(Window window) {
        // A null reference component centers the window on the screen.
        window.setLocationRelativeTo(null);
    }

    public static void centerOnParent(Dialog dialog) {
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    public static boolean inFullScreenMode() {
        return fullScreenFrame != null;
    }

    /**
     * The frame will be displayed in full screen on the device of the frame's current location.
     */
    public static void showFullScreen(JFrame frame) {
        showFullScreen(frame, null);
    }

    /**
     * The frame will be displayed in full screen on the device where the point is located.
     *
     * @param point The location to determine the device. If point == null then is assumed the
     * current location of the frame.
     */
    public static void showFullScreen(JFrame frame, Point point) {
        // setUndecorated is only allowed while the frame is not displayable, so a frame that is
        // already shown keeps its decorations.
        if (! frame.isUndecorated() && ! frame.isDisplayable()) { // If frame parameters aren't set yet
            frame.setUndecorated(true);
        }

        fullScreenFrame = frame;

        if (point == null) {
            point = frame.getLocation();
        }

        GraphicsEnvironment localGraphicsEnvironment =
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screenDevices = localGraphicsEnvironment.getScreenDevices();

        // break only leaves the inner loop, so later devices are still checked; when several
        // devices contain the point, the last one found wins.
        for (int i = 0; i < screenDevices.length; i++) { // For each device
            GraphicsDevice tempDevice = screenDevices[i];

            GraphicsConfiguration[] configurations = tempDevice.getConfigurations();

            for (GraphicsConfiguration configuration : configurations) { // For each configuration of the device
                Rectangle bounds = configuration.getBounds();

                if (bounds.contains(point)) {
                    device = tempDevice;

                    break;
                }
            }
        }

        // The first device is used only while no device was ever stored, because the field is
        // never cleared between calls.
        if (device == null) {
            device = screenDevices[0];
        }

        // Showing the frame full screen on the chosen device; fullScreenFrame was set above, so
        // inFullScreenMode already reports true.
        device.setFullScreenWindow(frame);
    }

    /**
     * Leaves full screen mode on the current device.
     */
    public static void cancelFullScreen() {
        // Must follow showFullScreen, because device is null until then.
        device.setFullScreenWindow(null);

        fullScreenFrame = null;
    }

    public static int calculateTextHeight(Graphics graphics, String text) {
        Graphics2D g2d = (Graphics2D)graphics;

        // TextLayout measures the visual bounds of the glyphs, which can differ from the advance
        // width; an empty text makes the TextLayout constructor throw. The result is truncated to
        // int.
        TextLayout layout = new TextLayout(text, g2d.getFont(), g2d.getFontRenderContext());

        return (int)layout.getBounds().getHeight();
    }

    public static int calculateTextWidth(Graphics graphics, String text) {
        Graphics2D g2d = (Graphics2D)graphics;

        TextLayout layout = new TextLayout(text, g2d.getFont(), g2d.getFontRenderContext());

        return (int)layout.getBounds().getWidth();
    }

    public static int calculateTextWidth(JComponent component, String text) {
        // FontMetrics.stringWidth returns the advance width, including the spacing after the last
        // glyph, so it may differ from the Graphics-based overload.
        FontMetrics fontMetrics = component.getFontMetrics(component.getFont());

        return fontMetrics.stringWidth(text);
    }

    public static Rectangle2D calculateTextBounds(Graphics graphics, String text) {
        Font font = graphics.getFont();

        // Logical bounds from the font, covering ascent and descent rather than only the drawn
        // ink.
        return font.getStringBounds(text, ((Graphics2D)graphics).getFontRenderContext());
    }

    public static Rectangle2D calculateTextBounds(JComponent component, Graphics graphics, String text) {
        FontMetrics fontMetrics = component.getFontMetrics(component.getFont());

        return fontMetrics.getStringBounds(text, 0, text.length(), graphics);
    }

    /**
     * Relative coordinates of the component relative to its root pane.
     */
    public static Rectangle calculateComponentRectangle(Component component) {
        return calculateComponentRectangle(component, null);
    }

    /**
     * Relative coordinates of the component relative to relativeTo component.
     */
    public static Rectangle calculateComponentRectangle(Component component, Component relativeTo) {
        // Without relativeTo, the component's root pane is used. The width and height are reduced
        // by 1 so that the rectangle ends on the last pixel: a 100x20 component at (10,5) gives
        // (10,5,99,19).
        if (relativeTo == null) {
            relativeTo = SwingUtilities.getRootPane(component);
        }

        Point position = SwingUtilities.convertPoint(component, new Point(0, 0), relativeTo);

        return new Rectangle(
            (int)position.getX(), (int)position.getY(), component.getWidth() - 1,
            component.getHeight() - 1
        );
    }

    public static void setFontSize(Graphics graphics, int size) {
        // The int version builds a new PLAIN font from the font name and drops bold or italic,
        // while the float version derives from the current font and keeps its style.
        graphics.setFont(new Font(graphics.getFont().getFontName(), Font.PLAIN, size));
    }

    public static void setFontSize(Graphics graphics, float size) {
        graphics.setFont(deriveFontSize(graphics.getFont(), size));
    }

    public static Font deriveBoldFont(Font font) {
        return font.deriveFont(Font.BOLD);
    }

    public static Font deriveFontSize(Font font, float size) {
        return font.deriveFont(size);
    }

    /**
     * Depth-first pre-order search over descendants only; parentContainer itself is not checked,
     * and the first match in child order is returned, or null if none matches.
     */
    public static Component findChildComponentWithName(Container parentContainer, String componentName) {
        int componentCount = parentContainer.getComponentCount();

        for (int i = 0; i < componentCount; i++) {
            Component component = parentContainer.getComponent(i);

            if (component.getName() != null && component.getName().equals(componentName)) {
                return component;
            }

            if (component instanceof Container) {
                Component rtnComponent = findChildComponentWithName((Container)component, componentName);

                if (rtnComponent != null) {
                    return rtnComponent;
                }
            }
        }

        return null;
    }

    public static void requestWindowToClose(Window window) {
        // Posting WINDOW_CLOSING runs the window's closing listeners and its default close
        // operation as if the user had closed it; the call returns without waiting.
        WindowEvent closingEvent = new WindowEvent(window, WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closingEvent);
    }

    public static void runInEventThread(Runnable runnable) {
        // On the event thread the runnable runs at once; from any other thread it is queued and
        // this method returns immediately.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void runInEventThreadAndWait(Runnable runnable) {
        // invokeAndWait cannot be called from the event thread, so there the runnable runs
        // directly. Elsewhere, checked exceptions from the wait are wrapped in RuntimeException.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InvocationTargetException exception) {
                throw new RuntimeException(exception);
            } catch (InterruptedException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * On each resize, sets the preferred height of the FlowLayout container so that all its
     * components fit.
     */
    public static void makePanelChangeSizeOnTooManyComponents(Container container) {
        // A FlowLayout is required because updatePanelSize casts the layout to FlowLayout to read
        // its vertical gap.
        if (! (container.getLayout() instanceof FlowLayout)) {
            throw new RuntimeException(
                "!container.getLayout() instanceof FlowLayout " + container.getLayout()
            );
        }

        if (containerComponentListener == null) {
            containerComponentListener = new ComponentListener() {

                public void componentShown(ComponentEvent evt) {
                }

                public void componentResized(ComponentEvent evt) {
                    GUIUtil.updatePanelSize((Container)evt.getComponent());
                }

                public void componentMoved(ComponentEvent evt) {
                }

                public void componentHidden(ComponentEvent evt) {
                }

            };
        }

        container.addComponentListener(containerComponentListener);
    }

    /**
     * The preferred height becomes the lowest component bottom plus the layout's vgap, with the
     * width unchanged. For bottoms at 30 and 65 and a vgap of 5 this gives 70; with no components
     * it gives -1.
     */
    private static void updatePanelSize(Container container) {
        Component[] components = container.getComponents();

        int maxY = -1;

        for (int i = 0; i < components.length; i++) {
            Component component = components[i];

            maxY = Math.max(
                maxY, component.getY() + component.getHeight()
                + ((FlowLayout)container.getLayout()).getVgap()
            );
        }

        container.setPreferredSize(new Dimension(container.getPreferredSize().width, maxY));

        // The container is invalidated, and the grandparent, when there is one, is invalidated and
        // validated so that layout is redone above the container.
        container.invalidate();

        Container parent = container.getParent();
        if(parent == null) return;
        
        parent = parent.getParent();
        if(parent == null) return;
        
        parent.invalidate();
        parent.validate();
    }

    /**
     * @return Returns true if scrool lock is on.
     */
    public static boolean getScrollLockSate() {
        // Toolkit.getLockingKeyState throws UnsupportedOperationException where the platform
        // cannot report the lock key state.
        return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_SCROLL_LOCK);
    }

    /**
     * On Linux, sets the XToolkit awtAppClassName, which X11 window managers use as the
     * application name. Failures are reported and ignored.
     */
    public static void setLinuxApplicationName(String applicationName) {
        // On other systems it returns before the argument checks, so a null or empty name is only
        // rejected on Linux.
        if (! Util.isLinuxOS()) {
            return;
        }

        if (applicationName == null) {
            throw new RuntimeException("applicationName == null");
        }

        if (applicationName.length() == 0) {
            throw new RuntimeException("applicationName.length() == 0");
        }

        // Loads the XToolkit class and calls ReflectionUtil.openPackageForModuleAccess with it and
        // this class before the private field is read. Any exception is printed with its class and
        // message and then ignored, leaving the name unchanged.
        try {
            ReflectionUtil.openPackageForModuleAccess(
                ReflectionUtil.loadClass("sun.awt.X11.XToolkit"), GUIUtil.class
            );

            Toolkit toolkit = Toolkit.getDefaultToolkit();

            // The field is looked up on the class of the running toolkit; if that class has no
            // awtAppClassName field, the NoSuchFieldException goes to the catch block.
            Field awtAppClassNameField = toolkit.getClass().getDeclaredField("awtAppClassName");

            awtAppClassNameField.setAccessible(true);
            awtAppClassNameField.set(toolkit, applicationName);
        } catch (Exception exception) {
            Util.printMessageWithSourceLine(
                "GUIUtil.setLinuxApplicationName(): Throw an " + exception.getClass().getName()
                + " exception with message \"" + exception.getMessage() + "\" => Ignored"
            );
        }
    }

}
