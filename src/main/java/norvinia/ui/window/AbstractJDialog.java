package norvinia.ui.window;

import norvinia.ui.other.GUIUtil;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public abstract class AbstractJDialog extends JDialog implements WindowListener {

	private static final String ACTION_NAME = "esc";
	private static final long serialVersionUID = 6378528340774886934L;

	/**
	 * Gets the currently focused window. If there is none, the first frame that
	 * is a validate root is returned.
	 * 
	 * @return The current window or {@code null} if none is found.
	 */
	public static Window getCurrentWindow() {
		Window window = GUIUtil.getFocusedWindow();
		if (window != null)
			return window;

		// try to find a valid root
		for (Frame f : Frame.getFrames()) {
			if (f.isValidateRoot())
				return f;
		}

		return null;
	}

	public AbstractJDialog(String title) {
		this(getCurrentWindow(), title);
	}

	public AbstractJDialog(String title, boolean escCloseAllowed) {
		this(getCurrentWindow(), title, escCloseAllowed);
	}

	public AbstractJDialog(Window parent, String title) {
		this(parent, title, true);
	}

	public AbstractJDialog(Window parent, String title, boolean escCloseAllowed) {
		super(parent, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		if (escCloseAllowed) { // closing by esc?
			// Handle window closing correctly
			((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ACTION_NAME);
			((JComponent) getContentPane()).getActionMap().put(ACTION_NAME, new AbstractAction() {
				private static final long serialVersionUID = 4771650539043850557L;

				@Override
				public void actionPerformed(ActionEvent e) {
					AbstractJDialog.this.windowClosing(null);
				}
			});
		}
	}

	/**
	 * Overwrite this method to possibly prevent the window from closing.
	 * 
	 * @return {@code true} if the window may be closed.
	 */
	protected boolean canClose() {
		return true;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		if (!this.canClose()) // preventing close?
			return;

		dispose();
	}

	// all other window listener methods to be implemented though not used

	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {}

}
