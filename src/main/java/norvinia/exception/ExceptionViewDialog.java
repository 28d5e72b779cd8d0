/*
 * Shows errors to the user in one modal Swing dialog at a time. viewException queues work on the
 * Swing event thread. If the shared dialog is visible, the new ExceptionData is added to it;
 * otherwise a new dialog becomes the shared one and is shown. The dialog first shows a fixed
 * message and swaps in a text area with the formatted exceptions when details are requested.
 * dispose clears the shared reference so the next error opens a new dialog.
 */
package norvinia.exception;

import norvinia.ClipboardUtil;
import norvinia.ReflectionUtil;
import norvinia.Util;
import norvinia.ui.other.GUIUtil;
import norvinia.ui.window.AbstractJDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ExceptionViewDialog extends AbstractJDialog {

	private static final long serialVersionUID = 8204185499689626823L;

	/**
	 * At most this many exceptions are kept per dialog; addException drops any beyond it.
	 */
	private static final int VIEW_IN_DIALOG_LIMIT = 10;

	/**
	 * When true, each new dialog starts directly in the details view.
	 */
	public static boolean autoShowDetails = false;

	/**
	 * The dialog currently receiving exceptions; read and replaced only under the class lock.
	 */
	private static ExceptionViewDialog exceptionViewDialog;

	public static void viewException(final ExceptionData exceptionData, final String reportlabel) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				boolean createExceptionDialog = false;
				synchronized (ExceptionViewDialog.class) {
					// Add to the visible dialog if there is one, otherwise create a new dialog
					if (ExceptionViewDialog.exceptionViewDialog != null
							&& ExceptionViewDialog.exceptionViewDialog.isVisible()) {
						ExceptionViewDialog.exceptionViewDialog.addException(exceptionData);
					} else {
						ExceptionViewDialog.exceptionViewDialog = new ExceptionViewDialog(
								exceptionData, reportlabel);
						createExceptionDialog = true;
					}
				}

				// The dialog is shown after the lock is released, since setVisible on a modal
				// dialog does not return until it is closed. While it is open, later queued calls
				// find it visible and add to it instead of opening another.
				if (createExceptionDialog) {
					if (ExceptionViewDialog.exceptionViewDialog != null) {
						ExceptionViewDialog.exceptionViewDialog.viewTheDialog();
					}
				}
			}
		});
	}

	private List<ExceptionData> exceptions = new ArrayList<>();

	private boolean showingMultipleErrors;
	private boolean showingDetails;

	private JScrollPane scrollPane;
	private JTextArea textArea;
	private JPanel labelPanel;
	private JLabel label;
	private JButton detailsJButton;
	private JButton closeJButton;

	public ExceptionViewDialog(ExceptionData exceptionData, String reportlabel) {
		super(reportlabel != null ? reportlabel : "Error");
		this.exceptions.add(exceptionData);

		{
			BorderLayout layout = new BorderLayout(3, 3);
			getContentPane().setLayout(layout);
		}

		{
			// Created here but only put into the content pane when details are shown, where it
			// replaces the label panel.
			this.scrollPane = new JScrollPane();
			this.scrollPane.setBorder(new EmptyBorder(0, 2, 0, 2));
		}

		{
			this.textArea = new JTextArea();
			{
				this.scrollPane.setViewportView(this.textArea);
			}
			this.textArea.setEditable(false);
			// Disabled so the text cannot be edited or selected, with the disabled colour set to
			// black to keep it readable; copying goes through the Copy details button instead.
			this.textArea.setEnabled(false);
			this.textArea.setDisabledTextColor(Color.BLACK);
			this.textArea.setBackground(new Color(238, 238, 238));
		}

		{
			this.labelPanel = new JPanel();
			{
				getContentPane().add(this.labelPanel, BorderLayout.CENTER);
			}

			{
				GridBagLayout labelPanelLayout = new GridBagLayout();
				this.labelPanel.setLayout(labelPanelLayout);
			}

			{
				this.label = new JLabel(
						"<html><body><center>Sorry, but an error occurred.</center><br><br>" +
								"<center>Please try again.</center><br><br><center>" +
								"If the error occurs again, please report it."
								+ "<center><br><br><center>It is recommended to restart " +
								"the application before you continue.<center></body></html>");
				{
					this.labelPanel.add(this.label, null);
				}
			}
		}

		{
			JPanel southPanel = new JPanel();
			{
				getContentPane().add(southPanel, BorderLayout.SOUTH);
			}
			{
				BorderLayout westPanelLayout = new BorderLayout();
				southPanel.setLayout(westPanelLayout);
			}

			{
				JPanel buttonsPanel = new JPanel();
				{
					southPanel.add(buttonsPanel, BorderLayout.EAST);
				}

				{
					this.detailsJButton = new JButton("Show details");
					{
						buttonsPanel.add(this.detailsJButton);
					}
					this.detailsJButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							eventShowDetailsActionPerformed(evt);
						}
					});
				}

				{
					JButton copyJButton = new JButton("Copy details");
					{
						buttonsPanel.add(copyJButton);
					}
					copyJButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							eventCopyDetailsActionPerformed(evt);
						}
					});
				}

				{
					this.closeJButton = new JButton("Close");
					{
						buttonsPanel.add(this.closeJButton);
					}
					this.closeJButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							eventCloseActionPerformed(evt);
						}
					});
				}

				{
					getRootPane().setDefaultButton(this.closeJButton);
				}
			}
		}

		// Before Java 11 the standard error icon is fetched reflectively from
		// sun.swing.DefaultLookup; if loadClass returns null the dialog is built without the icon.
		if (Util.getJavaVersion() < 11) {
			Class<?> defaultLookupClass = ReflectionUtil.loadClass("sun.swing.DefaultLookup",
					false);

			if (defaultLookupClass != null) {
				Icon errorIcon = (Icon) ReflectionUtil.invokeStaticMethod(defaultLookupClass,
						"get", getRootPane(), getRootPane().getUI(), "OptionPane.errorIcon");

				JLabel errorIconLabel = new JLabel(errorIcon);
				{
					errorIconLabel.setIcon(errorIcon);
				}

				{
					getContentPane().add(errorIconLabel, BorderLayout.WEST);
				}
			}
		}

		{
			// The size that pack uses when the dialog opens without details; showing details
			// resizes it to 800 by 500.
			setPreferredSize(new Dimension(700, 300));
		}

		{
			setModal(true);
		}

		// Calls the handler with a null event, which it does not read.
		if (autoShowDetails) {
			eventShowDetailsActionPerformed(null);
		}
	}

	public void viewTheDialog() {
		GUIUtil.packAndCenterOnScreen(this);

		this.closeJButton.requestFocusInWindow();

		setVisible(true);
	}

	/**
	 * Joins every stored exception, each with time and thread on its first line; when there is
	 * more than one, each gets a header such as "Exception 2:". A trailing line separator is
	 * removed. Synchronized with addException, which can grow the list.
	 */
	private synchronized String exceptionsToString() {
		String result = "";
		for (int i = 0; i < this.exceptions.size(); i++) {
			ExceptionData exceptionData = this.exceptions.get(i);
			if (result.length() > 0) {
				result += System.getProperty("line.separator");
			}
			if (this.exceptions.size() > 1) {
				result += ("Exception " + (i + 1) + ":" + System.getProperty("line.separator"));
			}
			result += exceptionData.exceptionStackToString(true);
		}

		if (result.endsWith(System.getProperty("line.separator"))) {
			result = result.substring(0, result.length()
					- System.getProperty("line.separator").length());
		}

		return result;
	}

	private void eventCopyDetailsActionPerformed(ActionEvent evt) {
		ClipboardUtil.writeTextToClipboard(exceptionsToString());
		GUIUtil.showInformation("Error copied to the clipboard");
	}

	/**
	 * Switches the centre area from the message panel to the scrolling text and hides the button
	 * so the switch happens once. It also sets showingDetails so that later exceptions refresh the
	 * text.
	 */
	private void eventShowDetailsActionPerformed(ActionEvent evt) {
		{
			this.showingDetails = true;
			this.detailsJButton.setVisible(false);
			setSize(new Dimension(800, 500));
			setLocationRelativeTo(null);
			getContentPane().remove(this.labelPanel);
			getContentPane().add(this.scrollPane, BorderLayout.CENTER);
		}

		showDetails();
	}

	private void showDetails() {
		String text = exceptionsToString();
		this.textArea.setText(text);
		// Deferred so the scroll runs after the new text has been laid out; the 1 by 1 rectangle
		// at the origin brings the first line into view.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Show topscrol of the details text
				ExceptionViewDialog.this.textArea.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
			}
		});
	}

	private void eventCloseActionPerformed(ActionEvent evt) {
		dispose();
	}

	/**
	 * Clears the shared reference only when it still points to this dialog, so closing an older
	 * dialog does not detach a newer one.
	 */
	@Override
	public void dispose() {
		synchronized (ExceptionViewDialog.class) {
			if (ExceptionViewDialog.exceptionViewDialog == this) {
				ExceptionViewDialog.exceptionViewDialog = null;
			}
		}

		super.dispose();
	}

	/**
	 * Called under the class lock from viewException. Beyond the limit, a notice is printed to
	 * standard error and the exception is discarded.
	 */
	public synchronized void addException(ExceptionData exceptionData) {
		if (this.exceptions.size() >= VIEW_IN_DIALOG_LIMIT) {
			System.err.println("TOO MANY EXCEPTION OCCURRED => Ignore");
			return;
		}

		this.exceptions.add(exceptionData);

		// The view updates on the event thread. If details are shown, the text is rebuilt;
		// otherwise the message switches to the plural wording once, guarded by
		// showingMultipleErrors.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (ExceptionViewDialog.this.showingDetails) {
					showDetails();
				} else if (!ExceptionViewDialog.this.showingMultipleErrors) {
					ExceptionViewDialog.this.showingMultipleErrors = true;
					ExceptionViewDialog.this.label
							.setText(
									"<html><body><center>Sorry, but multiple errors has occurred.</center><br><br>" +
											"<center>Please try again.</center><br><br>" +
											"<center>If the errors occur again, please report them."
											+ "<center><br><br><center>It is recommended " +
											"to restart the application before you continue."
											+ "<center></body></html>");
				}
			}
		});
	}
}
