package norvinia.ui.other;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds, waits for and answers the windows of a program that runs in the test's JVM.
 */
public class GUITestUtil {

    /**
     * Waits up to thirty seconds for a value that isn't null or false.
     */
    public static <T> T waitFor(Callable<T> callable) throws Exception {
        for (int i = 0; i < 600; i++) {
            T value = callable.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    public static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * @return The value that the callable gives on the event thread.
     */
    public static <T> T fromEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    public static Window visibleWindow(Predicate<Window> predicate) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && predicate.test(window)) {
                return window;
            }
        }
        return null;
    }

    public static JOptionPane visibleMessage() {
        Window dialog = visibleWindow(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class, c -> true) != null);
        return dialog == null ? null : find((JDialog) dialog, JOptionPane.class, c -> true);
    }

    /**
     * Waits for a message and answers it with OK.
     *
     * @return The text of the message.
     */
    public static String closeMessage() throws Exception {
        JOptionPane message = waitFor(() -> visibleMessage());
        onEdt(() -> message.setValue(JOptionPane.OK_OPTION));
        return message.getMessage().toString();
    }

    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> predicate) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && predicate.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
