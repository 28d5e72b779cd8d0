package norvinia.ui.window;

import norvinia.MyTimer;
import norvinia.ui.other.GUIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A simple progress JDialog with a JLabel and perhaps a cancel button. Use the
 * given methods to create an instance to make sure everything is created in the
 * primary Swing thread.
 */
public class SimpleProgressJDialog extends AbstractJDialog {

	/**
	 * Use this as the value of the preferred width to not set a preferred size
	 * to the JLabel.
	 */
	public static final int PREFERRED_WIDTH_NOT_SET = -1;

	private static final long serialVersionUID = -8259154457653693257L;

	/**
	 * Creates a new progress JDialog in the primary Swing thread and returns it.
	 * 
	 * @param title
	 * @return The created dialog.
	 */
	public static SimpleProgressJDialog createProgressJDialog(final String title) {
		return createProgressJDialog(title, "Started");
	}

	/**
	 * Creates a new progress JDialog in the primary Swing thread and returns it.
	 * 
	 * @param title
	 * @param progressText
	 * @return The created dialog.
	 */
	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progressText) {
		return createProgressJDialog(title, progressText, true);
	}

	/**
	 * Creates a new progress JDialog in the primary Swing thread and returns it.
	 * 
	 * @param title
	 * @param progressText
	 * @param preferredWidth
	 *        The preferred width of progress text or {@link #PREFERRED_WIDTH_NOT_SET}.
	 * @return The created dialog.
	 */
	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progressText,
			final int preferredWidth) {
		return createProgressJDialog(title, progressText, preferredWidth, true);
	}

	/**
	 * Creates a new progress JDialog in the primary Swing thread and returns it.
	 * 
	 * @param title
	 * @param progressText
	 * @param escCloseAllowed
	 * @return The created dialog.
	 */
	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progressText,
			final boolean escCloseAllowed) {
		return createProgressJDialog(title, progressText, PREFERRED_WIDTH_NOT_SET, escCloseAllowed);
	}

	/**
	 * Creates a new progress JDialog in the primary Swing thread and returns it.
	 * 
	 * @param title
	 * @param progressText
	 * @param preferredWidth
	 *        The preferred width of progress text or {@link #PREFERRED_WIDTH_NOT_SET}.
	 * @param escCloseAllowed
	 * @return The created dialog.
	 */
	public static SimpleProgressJDialog createProgressJDialog(final String title, final String progressText,
			final int preferredWidth, final boolean escCloseAllowed) {
		GUIUtil.runInEventThreadAndWait(new Runnable() {

			@Override
			public void run() {
				if (progressJDialog != null) { // not null already?
					progressJDialog.dispose();
					progressJDialog = null;
				}

				progressJDialog = new SimpleProgressJDialog(title, progressText, preferredWidth, escCloseAllowed);
			}
		});

		return progressJDialog;
	}

	private static SimpleProgressJDialog progressJDialog; // use this static reference only if
																													// createProgressJDialog() is used

	private JLabel progressJLabel;
	private JButton cancelJButton;
	private volatile boolean hasBeenCanceled;

	/**
	 * Creates a new instance with a default message, escape allowed to close,
	 * and no preferred width of the progress JLabel. Note that this method has
	 * to be called in the primary Swing thread.
	 * 
	 * @param title
	 */
	public SimpleProgressJDialog(String title) {
		this(title, "Started");
	}

	/**
	 * Creates a new instance with escape allowed to close and no preferred width of
	 * the progress JLabel. Note that this method has to be called in the primary
	 * Swing thread.
	 * 
	 * @param title
	 * @param progressText
	 */
	public SimpleProgressJDialog(String title, String progressText) {
		this(title, progressText, true);
	}

	/**
	 * Creates a new instance with escape allowed to close. Note that this method
	 * has to be called in the primary Swing thread.
	 * 
	 * @param title
	 * @param progressText
	 * @param preferredWidth
	 *        The preferred width of progress text or {@link #PREFERRED_WIDTH_NOT_SET}.
	 */
	public SimpleProgressJDialog(String title, String progressText, int preferredWidth) {
		this(title, progressText, preferredWidth, true);
	}

	/**
	 * Creates a new instance with no preferred width of the progress JLabel. Note
	 * that this method has to be called in the primary Swing thread.
	 * 
	 * @param title
	 * @param progressText
	 * @param escCloseAllowed
	 */
	public SimpleProgressJDialog(String title, String progressText, boolean escCloseAllowed) {
		this(title, progressText, PREFERRED_WIDTH_NOT_SET, escCloseAllowed);
	}

	/**
	 * Creates a new instance. Note that this method has to be called in the
	 * primary Swing thread.
	 * 
	 * @param title
	 * @param progressText
	 * @param preferredWidth
	 *        The preferred width of progress text or {@link #PREFERRED_WIDTH_NOT_SET}.
	 * @param escCloseAllowed
	 */
	public SimpleProgressJDialog(String title, String progressText, final int preferredWidth, boolean escCloseAllowed) {
		super(title, escCloseAllowed);

		JPanel panel = new JPanel();
		this.getContentPane().add(panel);
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new EmptyBorder(3, 1, 3, 3));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.gridy = 0;
		c.gridx = 0;

		progressJLabel = new JLabel(progressText);
		panel.add(progressJLabel, c);

		if (escCloseAllowed) { // allowed esc to close?
			c.fill = GridBagConstraints.VERTICAL;
			c.anchor = GridBagConstraints.CENTER;
			c.gridy++;
			c.weightx = 0;
			c.weighty = 0;
			cancelJButton = new JButton("Cancel");
			panel.add(cancelJButton, c);
			cancelJButton.requestFocus();

			cancelJButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					requestCancel();
				}
			});
		}

		if (preferredWidth != PREFERRED_WIDTH_NOT_SET) {
			progressJLabel.setPreferredSize(new Dimension(preferredWidth, progressJLabel.getPreferredSize().height));
		}

		this.setResizable(false);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				SimpleProgressJDialog.this.setVisible(true);
			}
		});

		// wait for final dimension and packing
		MyTimer.addActionListener(1, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				final ActionListener thisActionListener = this;
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// packing and showing
						if (SimpleProgressJDialog.this.getParent() == null) { // no parent JFrame/JDialog?
							GUIUtil.packAndCenterOnScreen(SimpleProgressJDialog.this);
						} else {
							SimpleProgressJDialog.this.pack();
							GUIUtil.centerOnParent(SimpleProgressJDialog.this);
						}

						// size
						Dimension size = SimpleProgressJDialog.this.getSize();
						boolean isVisible = SimpleProgressJDialog.this.isVisible();
						if ((size.height > 50 && size.width > 50) || !isVisible) { // valid height and width?
							MyTimer.removeActionListener(thisActionListener);
						}
					}
				});
			}
		});
	}

	/**
	 * Sets the progress string. Also makes sure that this method works in the
	 * primary Swing thread.
	 * 
	 * @param progress
	 */
	public void setProgress(final String progress) {
		GUIUtil.runInEventThread(new Runnable() {

			@Override
			public void run() {
				if (!isVisible()) // invisible already?
					return;

				progressJLabel.setText(progress);
			}
		});
	}

	@Override
	protected boolean canClose() {
		return false;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		super.windowClosing(e);
		requestCancel();
	}

	public void requestCancel() {
		GUIUtil.runInEventThread(new Runnable() {

			@Override
			public void run() {
				if (cancelJButton == null) // no button?
					return;

				cancelJButton.setEnabled(false);
				cancelJButton.setText("Cancel requested");
				hasBeenCanceled = true;
			}
		});
	}

	public boolean hasBeenCanceled() {
		return hasBeenCanceled;
	}
}
