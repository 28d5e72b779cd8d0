package elmevex;

import abt.packaging.desktop.PackageDesktopConstants;
import abt.packaging.desktop.PackageDesktopConstants.ApplicationType;

import abtupdatechecker.AbtVersionComparator;

import norvinia.FileUtil;
import norvinia.ProcessUtil;
import norvinia.ProcessUtil.ProcessOutput;
import norvinia.StringUtil;
import norvinia.Util;
import norvinia.ZipUtil;
import norvinia.exception.ExceptionUtil;
import norvinia.exception.MyLog;
import norvinia.ui.other.GUIUtil;
import norvinia.ui.window.SimpleProgressJDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * ElmeVex is a class for installing and uninstalling an application built
 * with the ABT.
 */

public class ElmeVex extends JFrame {

    /* ############################################
       #         SerialVersionUID                 #
       ############################################ */

    private static final long serialVersionUID = 4045059748653638574L;

    /* ############################################
       #               Constants                  #
       ############################################ */

    /**
     * Returned if the currently installed version can't be determined.
     */
    private static final String UNKNOWN_VERSION = "?";

    /**
     * The temporary Windows XP batch file path. (Used for running the install or
     * uninstall batch files).
     */
    private static final String TEMP_WINDOWS_XP_BATCH_FILE_PATH = "C:\\ABT Installer Temp\\";

    /**
     * The full pathname to gnome-terminal (Linux).
     * 
     * @see #useGnomeTerminal
     * @see #getLinuxTerminalCommand()
     */
    private static final String LINUX_OPEN_GNOME_TERMINAL_COMMAND = "/usr/bin/gnome-terminal";

    /**
     * The file name of xterm. (A command to open a terminal).
     * 
     * @see #useGnomeTerminal
     * @see #getLinuxTerminalCommand()
     */
    private static final String LINUX_OPEN_XTERM_TERMINAL_COMMAND = "xterm";

    /**
     * The full pathname to xterm.
     * 
     * @see #LINUX_OPEN_XTERM_TERMINAL_COMMAND
     */
    private static final String LINUX_OPEN_XTERM_TERMINAL_FULL_COMMAND = "/usr/bin/xterm";

    /**
     * The height of the application.
     */
    private static final int APPLICATION_HEIGHT = 200;

    /**
     * The width of the application.
     */
    private static final int APPLICATION_WIDTH = 325;

    /**
     * The extra width added to the width of the header text when calculating the
     * final width of the application.
     */
    private static final int APPLICATION_WIDTH_SPACE = 30;

    /**
     * Used to indicating that no port number has been set, and that this
     * feature shouldn't be activated.
     */
    private static final int NO_PORT_SET = -1;

    /**
     * Number of iterations (of 100 milliseconds each) to wait for a lock file to
     * be released, and for the auto-exit application to be contacted on the
     * supplied port number. It is called TIMEOUT_COUNT because it is typically
     * used in a loop with a counter increasing with one per iteration.
     * 
     * @see #waitForLockFileToBeRelease()
     * @see #contactApplicationToUpgrade()
     */
    private static final int TIMEOUT_COUNT = 500;

    /* ############################################
       #                Parameters                #
       ############################################ */

    /**
     * The InstallationData object containing the installation parameters used
     * by the ElmeVex.
     */
    private InstallationData installationData;

    /* ############################################
       #             Fields                       #
       ############################################ */

    /**
     * The SimpleProgressJDialog used to display the installation progress and
     * allow canceling the installation.
     */
    private SimpleProgressJDialog progressJDialog;

    /**
     * The log of messages collected during installation or uninstallation.
     */
    private StringBuilder log;

    /**
     * The installer exit code.
     */
    private int installerExitCode;

    /**
     * The installation file name (including the full path name).
     * <p>
     * This file is the installer zip file containing the application
     * installation.
     */
    private String installerZipFileName;

    /**
     * The unzip path to use for extracting the installation zip file when the
     * installation starts.
     * 
     * @see #installerZipFileName
     */
    private String unzipPath;

    /* ############################################
       #            Components                    #
       ############################################ */

    /**
     * JButton for installing the application.
     */
    private JButton installButton;

    /**
     * JMenuItem for installing the application.
     * 
     * @see #installButton
     */
    private JMenuItem installMenuItem;

    /**
     * JMenuItem for manually installing the application.
     */
    private JMenuItem installManuallyMenuItem;

    /**
     * JMenuItem for uninstalling the application.
     */
    private JMenuItem uninstallMenuItem;

    /**
     * JMenu for launching the installed application.
     */
    private JMenu launchMenu;

    /**
     * JMenuItem for launching the application.
     */
    private JMenuItem launchMenuItem;

    /**
     * JMenuItem for launching the application with a console.
     */
    private JMenuItem launchWithConsoleMenuItem;

    /**
     * JLabel for displaying the header of the installer window (its width is also
     * used to resize the window).
     */
    private JLabel headerLabel;

    /**
     * JTextArea for displaying the description of the installation.
     */
    private JTextArea descriptionJTextArea;

    /* ############################################
       #              Variables                   #
       ############################################ */

    /**
     * boolean indicating if write access to the program directory is available.
     * This determines if a installation needs to be running as administrator.
     */
    private boolean writeAccessToProgramDirectory;

    /**
     * boolean indicating if the application should be launched after a
     * successful installation. This depends on the OS being either Windows or
     * Linux. It is only set to true when there is no write access to the program
     * directory (see {@link #writeAccessToProgramDirectory}).
     */
    private boolean launchAfterInstallation;

    /* ############################################
       #              Methods                     #
       ############################################ */

    /**
     * Static main method for running the ABT installer as a test.
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(final String[] args) {
	final InstallationData installationData = new InstallationData();
	installationData.type = InstallationData.Type.COPY_FILE;
	installationData.moduleName = "ABT - Test - 1";
	installationData.version = "1.0.25.1625";
	installationData.applicationType = ApplicationType.GUI;
	installationData.mainJarFileNameWithPathPrefix = "Jars/abt---test---1-";
	installationData.launchAfterInstall = true;
	installationData.compiledBy = "Compiled by ABT version 1.0.18.7 (Build: 809), AR Common version: 1.1.6.21 (Build: 1486)";
	installationData.resourceName = "/ABT - Test - 1-1.0.25.1617.zip";

	if (Util.isWindowsOS()) {
	    installationData.copyPath = "D:\\Jdoe\\Java\\ABT\\ABT data\\Temporary output\\" + installationData.moduleName + "\\Package Desktop zip\\";
	} else {
	    installationData.copyPath = "/home/jdoe/Mit/Java/ABT/ABT data/Temporary output/" + installationData.moduleName + "/Package Desktop zip//";
	}
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		new ElmeVex(args, installationData);
	    }
	});
    }

    /**
     * Boolean indicating if the OS being used is Windows Xp, in which case the
     * runas.exe hack is used.
     */
    private boolean isWindowsXp = Util.isWindowsXp();

    /**
     * The installation path being used when calling
     * {@link elmevex.ElmeVex#getNoWriteAccessParametersWindowsXp(String, String, String, String)}
     * for installing the application (if needed). This will typically be
     * {@value #TEMP_WINDOWS_XP_BATCH_FILE_PATH}
     * 
     * @see #isWindowsXp
     * @see #runInstall(String)
     */
    private String windowsInstallRunAsHackPath;

    /**
     * The installation path being used when calling
     * {@link elmevex.ElmeVex#getNoWriteAccessParametersWindowsXp(String, String, String, String)}
     * for uninstalling the application (if needed). This will typically be
     * {@value #TEMP_WINDOWS_XP_BATCH_FILE_PATH}
     * 
     * @see #isWindowsXp
     * @see #runUninstall(StringBuilder)
     */
    private String windowsUninstallRunAsHackPath;

    /**
     * boolean indicating which terminal program to run commands in on Linux. If
     * false, xterm will be used.
     * 
     * @see #LINUX_OPEN_GNOME_TERMINAL_COMMAND
     * @see #LINUX_OPEN_XTERM_TERMINAL_FULL_COMMAND
     * @see #LINUX_OPEN_XTERM_TERMINAL_COMMAND
     */
    private boolean useGnomeTerminal;

    /**
     * boolean indicating if the installation was started using the parameter
     * "AutoInstall".
     */
    private boolean autoInstall;

    /**
     * boolean indicating if the installation was started using the parameter
     * "SilentInstall".
     */
    private boolean silentInstall;

    /**
     * The port number to use to check if another instance of this application,
     * which has to be upgraded by this installer, is still running.
     * 
     * @see #NO_PORT_SET
     */
    private int portNumber = NO_PORT_SET;

    /**
     * The name of the lock file to use to check if another instance of this
     * application, which has to be upgraded by this installer, is still running.
     */
    private String lockFileName;

    /**
     * The file name of a file that will be deleted on exit, passed with the
     * "AutoDelete" parameter.
     */
    private String autoDeleteFileName;

    /**
     * Constructor for the ElmeVex.
     * 
     * @param args
     *            the command line arguments
     * @param installationData
     *            the InstallationData instance containing all the variables used
     *            for the installation (and uninstallation)
     */
    public ElmeVex(final String args[], InstallationData installationData) {
	// Set the installation data and the default Swing exception handler
	this.installationData = installationData;
	ExceptionUtil.installStandardGuiExceptionHandler();
	MyLog.logFileName = "Crash log for ABT Installer.txt";

	// Fill out the defaults for the installation data
	this.installationData.setDefaults();

	// Set the application name, and the standard title to use for the ABT.
	GUIUtil.setLinuxApplicationName(this.installationData.title);

	// Set the default close operation
	setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

	// Handle the main parameters.
	if ((args != null) && (args.length >= 1)) {
	    if (args[0].equals("AutoInstall")) {
		autoInstall = true;
	    }
	    if (args[0].equals("SilentInstall")) {
		silentInstall = true;
	    }
	}
	if ((args != null) && autoInstall && (args.length == 5)) {
	    if (args[1].equals("PortNumber") && StringUtil.isStringAnInt(args[2])) {
		portNumber = StringUtil.stringToInt(args[2]);
	    }
	}
	if ((args != null) && autoInstall && (args.length == 5)) {
	    if (args[1].equals("LockFileName") && (args[2] != null) && (args[2].length() > 0)) {
		lockFileName = args[2];
	    }
	}
	if ((args != null) && autoInstall && (args.length == 5)) {
	    if (args[3].equals("AutoDelete")) {
		autoDeleteFileName = args[4];
	    }
	}

	// Verify that a proper number of parameters have been supplied, and that
	// the values have been recognized.
	if ((args != null)
		&& (((args.length == 1) && (!autoInstall && !silentInstall)) || ((args.length == 5) && (((portNumber == NO_PORT_SET) && (lockFileName == null))
			|| (autoDeleteFileName == null) || (autoDeleteFileName.trim().length() == 0))) || (args.length == 2) || (args.length == 3) || (args.length > 5))) {
	    System.out.println("ERROR: Wrong parameter(s): " + Arrays.toString(args));
	    System.exit(1);
	}

	/* ##### File menu. */
	JMenuBar menuBar = new JMenuBar();
	setJMenuBar(menuBar);

	JMenu menu;
	JMenuItem menuItem;

	menu = new JMenu("File");
	menuBar.add(menu);

	// Add the "About" menu item.
	menuItem = new JMenuItem("About");
	menu.add(menuItem);
	menuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		showAboutBox();
	    }
	});

	menu.addSeparator();

	// Add the "Exit" menu item.
	menuItem = new JMenuItem("Exit");
	menu.add(menuItem);
	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK));
	menuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		dispose();
	    }
	});

	/* ##### Installation menu. */
	menu = new JMenu("Installation");
	menuBar.add(menu);

	// Add the "Install" menu item.
	installMenuItem = new JMenuItem("Install");
	menu.add(installMenuItem);
	installMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK));
	installMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		install();
	    }
	});

	// Add the "Install manually" menu item.
	installManuallyMenuItem = new JMenuItem("Install manually");
	menu.add(installManuallyMenuItem);
	installManuallyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK));
	installManuallyMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		installManually();
	    }
	});

	// Add the "Uninstall" menu item.
	uninstallMenuItem = new JMenuItem("Uninstall");
	menu.add(uninstallMenuItem);
	uninstallMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
	uninstallMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		uninstall();
	    }
	});

	/* ##### Launch menu. */
	launchMenu = new JMenu("Launch");
	menuBar.add(launchMenu);
	launchMenu.setVisible(false);

	// Add the "Launch" menu item.
	launchMenuItem = new JMenuItem("Launch");
	launchMenu.add(launchMenuItem);
	launchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
	launchMenuItem.setVisible(false);
	launchMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		warnLaunch();
		launchApplication();
	    }
	});

	// Add the "Launch with console" menu item.
	launchWithConsoleMenuItem = new JMenuItem("Launch with console");
	launchMenu.add(launchWithConsoleMenuItem);
	launchWithConsoleMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	launchWithConsoleMenuItem.setVisible(false);
	launchWithConsoleMenuItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		warnLaunch();
		launchApplication(true);
	    }
	});

	// Locate the content pane.
	getContentPane().setLayout(new BorderLayout());

	// Add the header panel.
	JPanel headerPanel = new JPanel();
	getContentPane().add(headerPanel, BorderLayout.NORTH);

	// Add the header label to the header panel.
	headerLabel = new JLabel(this.installationData.header);
	headerPanel.add(headerLabel);
	headerLabel.setFont(GUIUtil.deriveFontSize(headerLabel.getFont(), 30.0f));

	/* ##### Center panel. */
	// Add the description scroll pane.
	JScrollPane descriptionScrollPane = new JScrollPane();
	getContentPane().add(descriptionScrollPane, BorderLayout.CENTER);
	descriptionScrollPane.setBorder(new EmptyBorder(0, 5, 0, 5));

	// Add and set the header color and description text.
	descriptionJTextArea = new JTextArea();
	descriptionScrollPane.setViewportView(descriptionJTextArea);
	descriptionJTextArea.setText(this.installationData.description);
	descriptionJTextArea.setEditable(false);
	descriptionJTextArea.setWrapStyleWord(true);
	descriptionJTextArea.setLineWrap(true);
	descriptionJTextArea.setBackground(headerLabel.getBackground());

	/* ##### South panel, and menu items. */
	// Add the buttons panel.
	JPanel buttonPanel = new JPanel();
	getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	buttonPanel.setLayout(new BorderLayout());

	// Add a panel to make sure the bottons doesn't extend the entire panel.
	JPanel buttonsPanel2 = new JPanel();
	buttonPanel.add(buttonsPanel2, BorderLayout.EAST);

	// Add the install button.
	installButton = new JButton("Install");
	buttonsPanel2.add(installButton);
	installButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		install();
	    }
	});

	// Add the close button.
	JButton closeButton = new JButton("Close");
	buttonsPanel2.add(closeButton);
	closeButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		dispose();
	    }
	});

	// Update the menu items and install buttons, based on if there is write
	// access to the program installation directory, and if the application is
	// installed and which version is installed.
	updateEnabled();

	// Check if xterm is installed. (or gnome-terminal).
	if (!FileUtil.exists(LINUX_OPEN_XTERM_TERMINAL_FULL_COMMAND)) {
	    useGnomeTerminal = true;
	}

	// Set the default button to be the install button.
	getRootPane().setDefaultButton(installButton);

	/* ###### Center the application window on the screen. */
	// Set the default title for the ABT Installer application.
	setTitle(this.installationData.title);
	// Set the application window size.
	setResizable(false);
	setSize(APPLICATION_WIDTH, APPLICATION_HEIGHT);
	GUIUtil.centerOnScreen(this);

	/* Show the window. */
	if (!silentInstall) {
	    setVisible(true);

	    // Put the focus on the install button, but only if the install button is
	    // enabled.
	    if (installButton.isEnabled()) {
		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			installButton.requestFocusInWindow();
		    }
		});
	    }
	}

	/* Increase the window width, as needed. */
	int descriptionWidth = headerLabel.getWidth();
	if ((descriptionWidth + APPLICATION_WIDTH_SPACE) > APPLICATION_WIDTH) {
	    setSize(descriptionWidth + APPLICATION_WIDTH_SPACE, APPLICATION_HEIGHT);
	}

	// Start the installation if the auto install parameter is present.
	if (autoInstall) {
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    install();
		}
	    });
	}

	// Launch the installation if the silent install parameter is present.
	if (silentInstall) {
	    if (!writeAccessToProgramDirectory) {
		System.out.println("ERROR: Current user does not have write access to programs directory");
		System.exit(1);
	    }
	    boolean result = doInstall();
	    reportResult(result, true, "Installation");
	    if (!result) {
		System.exit(1);
	    }
	}
    }

    /**
     * Method for returning the currently installed version, or null if the
     * application isn't yet installed.
     * 
     * @return the currently installed version, {@value #UNKNOWN_VERSION} if it
     *         can't be determined, or null if the application isn't yet installed.
     */
    private String getCurrentlyInstalledVersion() {
	/* ##$ Check if the installation folder exist. */
	if (installationData.installationPath == null) {
	    // There is no installation path.
	    return null;
	}

	if (!FileUtil.exists(installationData.installationPath)) {
	    // The directory does not exist. The application has not been installed
	    // yet.
	    return null;
	}

	/* ##$ Get the currently installed version. */
	if (installationData.mainJarFileNameWithPathPrefix == null) {
	    // No main jar file name prefix has been set
	    return null;
	}

	// Get all the file names in the installation path
	String path = FileUtil.calculatePath(installationData.mainJarFileNameWithPathPrefix);
	File file = new File(path);
	String[] fileNames = file.list();

	if (fileNames == null) {
	    return null;
	}

	// Create the regExp to use for matching with the file names in the directory
	String justFileNamePrefix = FileUtil.calculateFileName(installationData.mainJarFileNameWithPathPrefix);
	String regExp = justFileNamePrefix + "[1-9].*";

	String currentlyInstalledVersion = null;
	for (String currentFileName : fileNames) {
	    if (StringUtil.doesStringMatchRegExp(currentFileName, regExp)) {
		if (currentlyInstalledVersion != null) {
		    // There is more than one file that matches the regExp.
		    currentlyInstalledVersion = null;
		    System.out.println("WARNING: More jar files with the regExp: " + regExp);
		    break;
		}

		// Read the version number.
		currentlyInstalledVersion = currentFileName.substring(justFileNamePrefix.length());
		if (currentlyInstalledVersion.endsWith(".jar")) {
		    currentlyInstalledVersion = currentlyInstalledVersion.substring(0, currentlyInstalledVersion.length() - 4);
		}
	    }
	}

	if (currentlyInstalledVersion == null) {
	    return UNKNOWN_VERSION;
	}
	return currentlyInstalledVersion;
    }

    /**
     * Method for updating the install and uninstall buttons visibility and enablement.
     */
    private void updateEnabled() {
	// Get the currently installed version, or null if the application isn't installed.
	String currentlyInstalledVersion = getCurrentlyInstalledVersion();

	/* ##$ Update the install button text and tool tip text. */
	if (currentlyInstalledVersion == null) {
	    // The application isn't installed.
	    installButton.setText("Install");
	    installButton.setToolTipText("Install");
	    installButton.setEnabled(true);
	    installMenuItem.setText("Install");
	    installMenuItem.setToolTipText("Install");
	    installMenuItem.setEnabled(true);
	    installManuallyMenuItem.setEnabled(true);
	    uninstallMenuItem.setEnabled(false);
	} else {
	    // The application is installed
	    installButton.setEnabled(true);
	    installMenuItem.setEnabled(true);
	    installManuallyMenuItem.setEnabled(true);
	    uninstallMenuItem.setEnabled(true);

	    if (currentlyInstalledVersion == UNKNOWN_VERSION) {
		// The currently installed version can't be determined.
		installButton.setText("Update");
		installButton.setToolTipText("Update");
		installMenuItem.setText("Update");
		installMenuItem.setToolTipText("Update");
	    } else if (installationData.version == null) {
		// The installation version is unknown.
		installButton.setText("Update");
		installButton.setToolTipText("Update (Current version: " + currentlyInstalledVersion + ")");
		installMenuItem.setText("Update");
		installMenuItem.setToolTipText("Update (Current version: " + currentlyInstalledVersion + ")");
	    } else {
		// The currently installed version can be determined.
		try {
		    int v = new AbtVersionComparator().compare(installationData.version, currentlyInstalledVersion);

		    if (v == 0) {
			installButton.setText("Reinstall");
			installButton.setToolTipText("Reinstall version " + currentlyInstalledVersion);
			installMenuItem.setText("Reinstall");
			installMenuItem.setToolTipText("Reinstall version " + currentlyInstalledVersion);
		    } else if (v > 0) {
			installButton.setText("Upgrade");
			installButton.setToolTipText("Update (From " + currentlyInstalledVersion + " to " + installationData.version + ")");
			installMenuItem.setText("Upgrade");
			installMenuItem.setToolTipText("Update (From " + currentlyInstalledVersion + " to " + installationData.version + ")");
		    } else {
			installButton.setText("Downgrade");
			installButton.setToolTipText("Downgrade (From " + currentlyInstalledVersion + " to " + installationData.version + ")");
			installMenuItem.setText("Downgrade");
			installMenuItem.setToolTipText("Downgrade (From " + currentlyInstalledVersion + " to " + installationData.version + ")");
		    }
		} catch (RuntimeException e) {
		    // The versions can't be compared as the format is unknown.
		    installButton.setText("Update");
		    installButton.setToolTipText("Update (Current version: " + currentlyInstalledVersion + ")");
		    installMenuItem.setText("Update");
		    installMenuItem.setToolTipText("Update (Current version: " + currentlyInstalledVersion + ")");
		}
	    }
	}

	/* ##$ Check if there is write access to the installation program directory. */
	// The installation directory is the parent directory of the directory
	// containing the main jar file.
	String checkDirectory = FileUtil.calculateParentPathFromPath(FileUtil.calculatePath(installationData.mainJarFileNameWithPathPrefix));
	// The directory might not exist, in which case the general installation path
	// is checked instead.
	launchAfterInstallation = false;
	String directoryToCheck;
	if (FileUtil.exists(checkDirectory)) {
	    directoryToCheck = checkDirectory;
	} else {
	    // The application is currently not installed.
	    directoryToCheck = FileUtil.getInstallationPath();
	}

	if (FileUtil.getWritable(directoryToCheck)) {
	    // There is write access to the installation directory.
	    writeAccessToProgramDirectory = true;
	    launchAfterInstallation = false;
	} else {
	    // There is no write access.
	    writeAccessToProgramDirectory = false;
	    // Set the launch buttons.
	    if ((currentlyInstalledVersion != null) && installationData.launchAfterInstall) {
		launchMenu.setVisible(true);
		launchMenuItem.setEnabled(true);
		launchMenuItem.setVisible(true);
		if (installationData.applicationType == ApplicationType.BOTH) {
		    launchWithConsoleMenuItem.setEnabled(true);
		    launchWithConsoleMenuItem.setVisible(true);
		}
	    }

	    // Set the text, depending on the operating system, since write access to the
	    // installation directories are required.
	    String osAccessCommentText = "";
	    boolean verifyOsType = true;
	    switch (Util.getOSType()) {
	    case WINDOWS:
		osAccessCommentText = "";
		verifyOsType = false;
		if (isWindowsXp) {
		    // Windows Xp. The runas.exe hack uses a temporary path.
		    windowsInstallRunAsHackPath = TEMP_WINDOWS_XP_BATCH_FILE_PATH;
		}
		launchAfterInstallation = installationData.launchAfterInstall;
		break;
	    case LINUX:
		// Nothing for this type. See "verifyOsType = false;".
		osAccessCommentText = "";
		verifyOsType = false;
		launchAfterInstallation = installationData.launchAfterInstall;
		break;
	    case MAC:
		// Nothing - not supported
		osAccessCommentText = "Try running this application using sudo.";
		break;
	    default:
		throw new RuntimeException("Unknown OS type: " + Util.getOSType());
	    }

	    // Update the install buttons and installation menu items
	    if (verifyOsType) {
		installButton.setEnabled(false);
		installMenuItem.setEnabled(false);
		uninstallMenuItem.setEnabled(false);
		GUIUtil.showWarning("You don't have write access to \"" + checkDirectory + "\".\n"
			+ "Installation is not possible.\n" + osAccessCommentText);
	    }
	}
    }

    /**
     * Method for disabling all GUI components of the installer window.
     */
    private void hideGui() {
	installButton.setEnabled(false);
	installMenuItem.setEnabled(false);
	installManuallyMenuItem.setEnabled(false);
	uninstallMenuItem.setEnabled(false);
	launchMenuItem.setEnabled(false);
	launchWithConsoleMenuItem.setEnabled(false);
    }

    /**
     * Method for installing the application.
     */
    private void install() {
	hideGui();

	Thread thread = new Thread() {
	    @Override
	    public void run() {
		boolean result = doInstall();
		reportResult(result, true, "Installation");
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    /**
     * Method for installing the application.
     * 
     * @return true if the installation succeeded.
     */
    private boolean doInstall() {
	try {
	    if (!silentInstall) {
		// Create the SimpleProgressJDialog.
		createProgressJDialog();
	    }

	    // Declare the variable to use for installation log information.
	    log = new StringBuilder();

	    if (!contactApplicationToUpgrade()) {
		return false;
	    }

	    if (!waitForLockFileToBeRelease()) {
		return false;
	    }

	    /* ##$ Create the installerZipFileName file. */
	    String tempPath;
	    if (windowsInstallRunAsHackPath == null) {
		tempPath = FileUtil.getTempPath();
	    } else {
		tempPath = windowsInstallRunAsHackPath;
	    }
	    installerZipFileName = tempPath + installationData.fileName;
	    // The unzip directory is named after the installer zip file. On Windows Xp
	    // the parentheses are replaced with underscores.
	    String directoryName = StringUtil.firstCharUpperCase(FileUtil.calculateFileNameNoExtension(installationData.fileName));
	    if (isWindowsXp && Util.isWindowsOS()) {
		directoryName = directoryName.replace("(", "_").replace(")", "_");
	    }
	    unzipPath = tempPath + directoryName + File.separator;

	    // Delete any temporary files.
	    if (!deleteTempFiles(false)) {
		return false;
	    }

	    if (!createFileInInstallerZipPathDirectory()) {
		return false;
	    }

	    if (!continueInstallation()) {
		return false;
	    }

	    /* ##$ Unzip the application. */
	    setProgress("Unzipping new version...");
	    if (!ZipUtil.unzipZipFile(installerZipFileName, unzipPath, true)) {
		return false;
	    }

	    if (!continueInstallation()) {
		return false;
	    }

	    /* ##$ Install the new version. */
	    setProgress("Installing new version...");
	    if (!makeFilesExecutable(unzipPath)) {
		return false;
	    }

	    if (runInstall(unzipPath) != 0) {
		// The installation failed. The output has been logged by the runInstall
		// method.
		return false;
	    }

	    /* ##$ If a runas.exe hack is being used, wait for the batch file to complete. */
	    if (windowsInstallRunAsHackPath != null) {
		waitForInstallerBatchFileToComplete();
	    }

	    /* ##$ Check that the currently installed version matches the installation version. */
	    if (!checkInstalledVersion()) {
		// The installed version doesn't match the installation version, or it couldn't
		// be read.
		// The fail reason has been logged by the checkInstalledVersion method.
		return false;
	    }

	    /* ##$ Delete any temporary files. */
	    if (!deleteTempFiles(true)) {
		return false;
	    }

	    // Success
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    String stackTrace = ExceptionUtil.exceptionToString(e);
	    log.append(stackTrace);
	    return false;
	}
    }

    /**
     * Method for contacting the application to upgrade on the port number
     * currently saved in the {@link #portNumber} field. This is only executed if
     * the port number hasn't been set to NO_PORT_SET.
     * <p>
     * The method waits until a connection to the port has been made and the port
     * then can no longer be connected to, i.e. until the application to upgrade
     * has stopped.
     * 
     * @return true if no port number is set, or if the application to upgrade was
     *         confirmed to have stopped before the timeout was reached.
     */
    private boolean contactApplicationToUpgrade() {
	if (portNumber == NO_PORT_SET) {
	    // No port number has been set. Simply return true and don't do anything.
	    return true;
	}

	setProgress("Contacting the application to upgrade...");

	boolean connectionMade = false;
	for (int i = 0; i < TIMEOUT_COUNT; i++) {
	    if (!continueInstallation()) {
		// The installation has been canceled.
		return false;
	    }

	    try {
		Socket clientSocket = new Socket("localhost", portNumber);
		// The connection is still open, and the application hasn't exit yet.
		if (!connectionMade) {
		    connectionMade = true;
		    i = 0;
		    setProgress("Waiting for the application to upgrade to stop...");
		}
		clientSocket.close();
	    } catch (IOException e) {
		e.printStackTrace();
		// This means that the connection to the application isn't possible, and the
		// application is assumed to have exit.
		if (connectionMade) {
		    setProgress("Waiting done...");
		    // Success
		    return true;
		}
	    }

	    Util.sleep(100);
	}

	// Timeout reached.
	log.append("Contacting application to upgrade timed out (connectionMade: " + connectionMade + ")");
	return false;
    }

    /**
     * Method that waits for the lock file, passed to this installer, to be release.
     * 
     * @return true if the lock file was release before the timeout was reached.
     */
    private boolean waitForLockFileToBeRelease() {
	if (lockFileName == null) {
	    // Either no lock file parameter was passed to this applications (the
	    // normal case), or this method has been called before. There is no lock file
	    // that needs to be released.
	    return true;
	}

	// Wait for the file to be released.
	setProgress("Waiting for the application to upgrade to stop...");

	FileUtil.LockFile lockFile = null;
	for (int i = 0; i < TIMEOUT_COUNT; i++) {
	    if (!continueInstallation()) {
		// The installation has been canceled.
		return false;
	    }

	    lockFile = FileUtil.createLockFile(lockFileName, false);
	    if (lockFile == null) {
		// The lock file couldn't be locked. The current application hasn't completed
		// exit yet.
	    } else {
		// The lock file was exclusively locked. The currently running application has
		// stopped
		break;
	    }

	    Util.sleep(100);
	}

	if (lockFile == null) {
	    // Timeout reached.
	    throw new RuntimeException("Waiting to acquire file lock timed out");
	}

	// Free the lock file and delete the file.
	lockFile.releaseLockAndDeleteLockFile();
	lockFileName = null;

	// Success
	return true;
    }

    /**
     * Method for creating the installerZipFileName.
     * 
     * @return true if the file was created.
     * @throws IOException
     */
    private boolean createFileInInstallerZipPathDirectory() throws IOException {
	// Create the installer zip file.
	switch (installationData.type) {
	case RESOURCE:
	    // Extract the zip file.
	    setProgress("Extracting resource...");

	    /* Get an InputStream to the resource */
	    String resourceName = installationData.resourceName;
	    InputStream inputStream = getClass().getResourceAsStream(resourceName);
	    if (inputStream == null) {
		throw new RuntimeException("Resource: \"" + resourceName + "\" not found");
	    }
	    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

	    boolean result;
	    try {
		result = FileUtil.copy(bufferedInputStream, -1L, installerZipFileName, false, true);
	    } finally {
		bufferedInputStream.close();
	    }
	    if (!result) {
		return false;
	    }
	    break;
	case COPY_FILE:
	    // Copying file
	    setProgress("Copying file...");
	    System.out.println(installationData.copyPath + installationData.fileName);
	    FileUtil.copy(installationData.copyPath + installationData.fileName, installerZipFileName);
	    break;
	default:
	    throw new RuntimeException("Unknown type: " + installationData.type);
	}

	return true;
    }

    /**
     * Method for making required files exectuable.
     * 
     * @param directory
     * @return true if all the files was made executable.
     */
    private boolean makeFilesExecutable(String directory) {
	switch (Util.getOSType()) {
	case WINDOWS:
	    break;
	case LINUX:
	    // Run file
	    if (!makeSingleFileExecutable(directory + installationData.moduleName + " for Linux" + ".sh")) {
		return false;
	    }

	    // Run file with console
	    if (installationData.applicationType == ApplicationType.BOTH) {
		if (!makeSingleFileExecutable(directory + "Bin/" + installationData.moduleName + " for Linux with console" + ".sh")) {
		    return false;
		}
	    }

	    // Install
	    if (!makeSingleFileExecutable(directory + "Install on Linux.sh")) {
		return false;
	    }
	    break;
	case MAC:
	    // Install
	    if (!makeSingleFileExecutable(directory + "Install on Mac")) {
		return false;
	    }
	    break;
	default:
	    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
	}

	// All files have been made executable.
	return true;
    }

    /**
     * Method for making a single file exectuable.
     * 
     * @param fileName
     * @return true if the file was made executable, or if it doesn't exist.
     */
    private boolean makeSingleFileExecutable(String fileName) {
	if (!FileUtil.exists(fileName)) {
	    // The file doesn't exist. Nothing to do.
	    return true;
	}

	boolean success = FileUtil.setExecutable(fileName, true, false);
	if (!success) {
	    log.append("makeFileExecutable() failed for \"" + fileName + "\"");
	}

	return success;
    }

    /**
     * Method for getting the Windows Xp administrator user name.
     * 
     * @return the user name to use for a Windows Xp administrator user, or null if
     *         null was returned from the input dialog.
     */
    private String getWindowsXpAdminUserName() {
	String userName;
	if (FileUtil.exists("C:\\Documents and Settings\\Jdoe_2\\")) {
	    userName = "jdoe";
	} else {
	    // Ask the user for the administrator user name
	    userName = JOptionPane.showInputDialog("Enter a administrator user name:");
	}
	return userName;
    }

    /**
     * Method for returning parameters for opening an elevated command prompt to run a
     * batch file.
     * <p>
     * This parameter can only be used on Windows Xp.
     * 
     * @param userName
     *            the user name to use for the administrative user. The full domain
     *            name of the administrative user will be "%USERDOMAIN%\\" +
     *            userName.
     * @param directory
     *            the directory where the file to open exist.
     * @param fileName
     *            the file name of the file to open (without the directory).
     * @param extraParameters
     *            extraParameters for the file being opened.
     * @return the parameters for opening an elevated command prompt to run a batch
     *         file.
     */
    private String[] getNoWriteAccessParametersWindowsXp(String userName, String directory, String fileName, String extraParameters) {
	String[] parameters;

	parameters = new String[] { "/c", "start", "cmd", "/c", "runas.exe", "/savecred", "/user:%USERDOMAIN%\\" + userName,
		"\"" + directory + fileName + " " + extraParameters + "\"" };

	return parameters;
    }

    /**
     * Method for returning parameters for running a command with elevated
     * privileges.
     * <p>
     * This method must only be used on Windows versions newer than Windows Xp.
     * 
     * @param directory
     *            the directory where the command to run exists.
     * @param fileName
     *            the file name of the command to open (without the directory).
     * @param extraParameters
     *            extraParameters for the command being run, or null if no extra
     *            parameters are needed.
     * @return the parameters for running a command with elevated privileges.
     */
    private String[] getNoWriteAccessParametersWindows10(String directory, String fileName, String extraParameters) {
	String[] parameters;

	if (extraParameters == null) {
	    parameters = new String[] { directory + fileName };
	} else {
	    parameters = new String[] { directory + fileName, extraParameters };
	}

	return parameters;
    }

    /**
     * Method for returning parameters for opening a terminal, optionally with sudo,
     * to run a shell script.
     * <p>
     * This method must only be used on Linux.
     * <p>
     * This method returns parameters for either gnome-terminal or xterm (depending on
     * the value of {@link #useGnomeTerminal}.
     *
     * @param title
     *            the title for the terminal, excluding the moduleName field (the
     *            moduleName will always be included as part of the title).
     * @param sudo
     *            boolean indicating if the command should be run with sudo.
     * @param directory
     *            the directory where the command to run exists.
     * @param fileName
     *            the file name of the command to open (without the directory).
     * @param extraParameters
     *            extraParameters for the command being run, or null if no extra
     *            parameters are needed.
     * @return the parameters for the terminal command.
     * @see #getNoWriteAccessParametersLinux(String, String, String, String)
     * @see #useGnomeTerminal
     */
    private String[] getParametersLinux(String title, boolean sudo, String directory, String fileName, String extraParameters) {
	String[] parameters;

	if (useGnomeTerminal) {
	    // Create the parameters array
	    ArrayList<String> parametersArray = new ArrayList<>();
	    parametersArray.add("--wait"); // Don't start the application as a new process.
	    parametersArray.add("-t"); // Set the window title to the title of this application.
	    parametersArray.add(title + installationData.moduleName + "...");

	    parametersArray.add("--");
	    if (sudo) {
		parametersArray.add("sudo");
	    }
	    parametersArray.add(directory + fileName);
	    if (extraParameters != null) {
		parametersArray.add(PackageDesktopConstants.escapeLinuxFileName(extraParameters));
	    }
	    System.out.println(parametersArray);

	    parameters = parametersArray.toArray(new String[parametersArray.size()]);
	} else {
	    // Create the parameters array
	    ArrayList<String> parametersArray = new ArrayList<>();
	    parametersArray.add("+hold");
	    parametersArray.add("-T");
	    parametersArray.add(title + installationData.moduleName + "...");

	    parametersArray.add("-e");
	    String sudoText = "";
	    if (sudo) {
		sudoText = "sudo ";
	    }
	    parametersArray
		    .add(sudoText + "bash " + PackageDesktopConstants.escapeLinuxFileName(directory + fileName) + (extraParameters != null ? " " + extraParameters : ""));

	    parameters = parametersArray.toArray(new String[parametersArray.size()]);
	}

	return parameters;
    }

    /**
     * Method for returning parameters for opening a terminal with sudo to run an
     * installation or uninstallation shell script.
     * <p>
     * This method must only be used on Linux.
     *
     * @param title
     *            the title for the terminal, excluding the moduleName field (the
     *            moduleName will always be included as part of the title).
     * @param directory
     *            the directory where the command to run exists.
     * @param fileName
     *            the file name of the command to open (without the directory).
     * @param extraParameters
     *            extraParameters for the command being run, or null if no extra
     *            parameters are needed.
     * @return the parameters for the terminal command.
     * @see #getParametersLinux(String, boolean, String, String, String)
     * @see #useGnomeTerminal
     */
    private String[] getNoWriteAccessParametersLinux(String title, String directory, String fileName, String extraParameters) {
	return getParametersLinux(title, true, directory, fileName, extraParameters);
    }

    /**
     * Method for returning the command for running a terminal.
     * 
     * @return the command for running a terminal. Either {@value #LINUX_OPEN_GNOME_TERMINAL_COMMAND} or {@value #LINUX_OPEN_XTERM_TERMINAL_COMMAND}
     * @see #LINUX_OPEN_GNOME_TERMINAL_COMMAND
     * @see #useGnomeTerminal
     */
    private String getLinuxTerminalCommand() {
	if (useGnomeTerminal) {
	    return LINUX_OPEN_GNOME_TERMINAL_COMMAND;
	}
	return LINUX_OPEN_XTERM_TERMINAL_COMMAND;
    }

    /**
     * Method for running "Install on Windows.bat", "Install on Linux.sh" or
     * "Install on Mac".
     * <p>
     * This will be run as administrative user if the user installing doesn't have
     * the required installation rights.
     * 
     * @param directory
     *            the directory where the install file is located. This will be
     *            {@link #unzipPath}
     * @return the exit code of the install command.
     */
    private int runInstall(String directory) {
	String fileName = null;
	String[] parameters = null;

	switch (Util.getOSType()) {
	case WINDOWS:
	    if (writeAccessToProgramDirectory) {
		fileName = "cmd.exe";
		parameters = new String[] { "/c", "\"" + directory + "Install on Windows.bat" + "\"", "TRUE" };
	    } else {
		if (isWindowsXp) {
		    // Get the administrator user name
		    String adminUserName = getWindowsXpAdminUserName();

		    fileName = "cmd.exe";
		    parameters = getNoWriteAccessParametersWindowsXp(adminUserName, directory, "Install on Windows.bat", "TRUE");
		} else {
		    fileName = directory + PackageDesktopConstants.INSTALLATION_FILES_PATH + "Elevate privileges.bat";
		    parameters = getNoWriteAccessParametersWindows10(directory, "Install on Windows.bat", "TRUE");
		}
	    }
	    break;
	case LINUX:
	    if (writeAccessToProgramDirectory) {
		fileName = directory + "Install on Linux.sh";
		parameters = new String[] { "TRUE" };
	    } else {
		fileName = getLinuxTerminalCommand();
		parameters = getNoWriteAccessParametersLinux("Installing ", directory, "Install on Linux.sh", "TRUE");
	    }
	    break;
	case MAC:
	    fileName = directory + "Install on Mac";
	    break;
	default:
	    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
	}

	System.out.println(fileName + ", " + Arrays.toString(parameters));

	installerExitCode = ProcessUtil.executeCommandStdInput(fileName, new ProcessOutput() {
	    @Override
	    public void output(String text, boolean isError) {
		if (isError) {
		    System.err.println(text);
		} else {
		    System.out.println(text);
		}

		log.append(text);
	    }
	}, new File(directory), parameters);
	System.out.println("exitCode: " + installerExitCode);
	return installerExitCode;
    }

    /**
     * Method for waiting for the installation batch file to complete.
     */
    private void waitForInstallerBatchFileToComplete() {
	/* ##$ Check that the batch file keeps existing. */
	String fileName = unzipPath + "Install on Windows.bat";
	System.out.println("For...");
	for (int i = 0; i < 20; i++) {
	    if (!FileUtil.exists(fileName)) {
		throw new RuntimeException("!FileUtil.exists(fileName)");
	    }

	    Util.sleep(100);
	}

	/* ##$ Wait until the hack temporary folder is no longer in use. */
	// Try to move the folder to make sure it isn't in use
	setProgress("Waiting for batch file to complete");

	boolean success = false;
	int i = 0;

	System.out.println("While 2...");
	File tempDirectory = new File(windowsInstallRunAsHackPath);
	File tempDirectory2 = new File("C:\\Dummy");

	if (tempDirectory2.exists()) {
	    throw new RuntimeException("dummyFile.exists()");
	}
	while (i++ < 200) {
	    if (!tempDirectory.renameTo(tempDirectory2)) {
		// Another process is still using the directory
		Util.sleep(100);
		continue;
	    }

	    // Move the directory back to its original location
	    boolean success2 = tempDirectory2.renameTo(tempDirectory);

	    // The operation was successful - quit
	    if (success2) {
		success = true;
	    } else {
		throw new RuntimeException("!renameTo");
	    }
	    break;
	}

	if (!success) {
	    // Timeout reached. Something is wrong
	    throw new RuntimeException("Rename timeout");
	}
	System.out.println("Done");
    }

    /**
     * Method for checking that the installed version matches the installation
     * version.
     * 
     * @return true if the installation version matched the current installed
     *         version, or if the installation version is unknown.
     */
    private boolean checkInstalledVersion() {
	if (installationData.version == null) {
	    // The version can't be checked.
	    return true;
	}

	// Get the currently installed version.
	String currentlyInstalledVersion = getCurrentlyInstalledVersion();

	if (currentlyInstalledVersion == null) {
	    // No version is installed. The installation failed.
	    log.append("No version was installed after attempting to install version \"" + installationData.version + "\"");
	    return false;
	}

	try {
	    int v = new AbtVersionComparator().compare(installationData.version, currentlyInstalledVersion);
	    if (v == 0) {
		// The currently installed version and the installer version match.
		return true;
	    } else {
		// There is a difference between the currently installed version and the
		// installer version.
		log.append("Currently installed version \"" + currentlyInstalledVersion + "\" doesn't match the attempted installed version \""
			+ installationData.version + "\"");
		return false;
	    }
	} catch (RuntimeException e) {
	    // The versions can't be compared as the format is unknown.
	    log.append("Versions can't be compared: \"" + installationData.version + "\" <> \"" + currentlyInstalledVersion + "\"");
	    return false;
	}
    }

    /**
     * Method for deleting the temporary installation files.
     * 
     * @param clearFields
     *            boolean indicating if the fields containing the deleted file paths
     *            should be cleared.
     * @return true if all files could be deleted.
     */
    private boolean deleteTempFiles(boolean clearFields) {
	setProgress("Deleting temp files...");

	// Delete the file
	if ((installerZipFileName != null) && FileUtil.exists(installerZipFileName)) {
	    System.out.println("Deleting temp file: " + installerZipFileName);
	    if (!FileUtil.delete(installerZipFileName, false)) {
		System.out.println("  Delete of \"" + installerZipFileName + "\" failed");
		return false;
	    }
	    if (clearFields) {
		installerZipFileName = null;
	    }
	}

	// Delete the directory
	if ((unzipPath != null) && FileUtil.exists(unzipPath)) {
	    System.out.println("Deleting temp directory: " + unzipPath);
	    if (FileUtil.deleteDirectoryTree(unzipPath, true, false).failed) {
		System.out.println("  Delete of \"" + unzipPath + "\" failed");
		return false;
	    }
	    if (clearFields) {
		unzipPath = null;
	    }
	}

	// Delete the Windows install runas.exe hack directory
	System.out.println("Deleting Windows install runas.exe hack directory: " + windowsInstallRunAsHackPath);
	if ((windowsInstallRunAsHackPath != null) && FileUtil.exists(windowsInstallRunAsHackPath)) {
	    System.out.println("Deleting Windows install runas.exe hack directory: " + windowsInstallRunAsHackPath);
	    if (FileUtil.deleteDirectoryTree(windowsInstallRunAsHackPath, true, false).failed) {
		System.out.println("  Delete of \"" + windowsInstallRunAsHackPath + "\" failed");
		return false;
	    }
	    if (clearFields) {
		windowsInstallRunAsHackPath = null;
	    }
	}

	// Delete the Windows uninstall runas.exe hack directory
	System.out.println("Deleting Windows uninstall runas.exe hack directory: " + windowsUninstallRunAsHackPath);
	if ((windowsUninstallRunAsHackPath != null) && FileUtil.exists(windowsUninstallRunAsHackPath)) {
	    System.out.println("Deleting Windows uninstall runas.exe hack directory: " + windowsUninstallRunAsHackPath);
	    if (FileUtil.deleteDirectoryTree(windowsUninstallRunAsHackPath, true, false).failed) {
		System.out.println("  Delete of \"" + windowsUninstallRunAsHackPath + "\" failed");
		return false;
	    }
	    if (clearFields) {
		windowsUninstallRunAsHackPath = null;
	    }
	}

	// Delete the lock file
	System.out.println("lockFileName: \"" + lockFileName + "\"");
	if ((lockFileName != null) && FileUtil.exists(lockFileName)) {
	    System.out.println("Deleting lock file: \"" + lockFileName + "\"");
	    if (!FileUtil.delete(lockFileName, false)) {
		System.out.println("  Delete of \"" + lockFileName + "\" failed");
		return false;
	    }
	    if (clearFields) {
		lockFileName = null;
	    }
	}

	// Schedule the auto delete file for deletion on exit (if it still exists)
	System.out.println("autoDeleteFileName: \"" + autoDeleteFileName + "\"");
	if ((autoDeleteFileName != null) && (autoDeleteFileName.length() > 0) && FileUtil.exists(autoDeleteFileName)) {
	    System.out.println("The \"" + autoDeleteFileName + "\" will be deleted on exit.");
	    new File(autoDeleteFileName).deleteOnExit();
	}

	// All temp files were successfully deleted
	return true;
    }

    /**
     * Method for reporting the result of the installation or uninstallation, and for
     * running the application after a successful installation, if configured to do
     * so.
     * 
     * @param success
     *            boolean indicating if the installation was a success.
     * @param installation
     *            boolean indicating if it was an installation (as opposed to an
     *            uninstallation or manual installation) that was reported on.
     * @param type
     *            the type of installation, e.g. "Installation" or "Uninstallation".
     * @see #doInstall()
     * @see #doUninstall()
     */
    private void reportResult(boolean success, final boolean installation, final String type) {
	// Delete the temporary files.
	String temp = "";
	if (!deleteTempFiles(true)) {
	    // The temp files couldn't be deleted.
	    temp = "\n(Deletion of temp files failed)";
	}

	final String tempFinal = temp;
	if (progressJDialog == null) {
	    // No "progress JDialog" was created.
	    // Print the status in a console.
	    if (success) {
		// The installation or uninstallation completed.
		System.out.println(type + " completed" + tempFinal);
	    } else {
		// The installation or uninstallation failed.
		System.out.println(type + " FAILED:\n" + log.toString() + tempFinal);
	    }
	} else {
	    // Present the result of the installation or uninstallation and dispose
	    // the ProgressJDialog on the event thread.
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    // Check if the installation or uninstallation was canceled.
		    boolean canceled = !continueInstallation();

		    // Remove the progress dialog.
		    progressJDialog.dispose();
		    progressJDialog = null;

		    if (canceled) {
			// The installation or uninstallation was canceled
			if (autoInstall) {
			    GUIUtil.showInformationInTime(type + " was canceled" + tempFinal, 15000);
			    dispose();
			    System.exit(2);
			} else {
			    // Normal mode
			    GUIUtil.showInformation(type + " was canceled" + tempFinal);
			    SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
				    installButton.requestFocusInWindow();
				}
			    });
			}
		    } else {
			if (success) {
			    // The installation or uninstallation completed
			    String textToShow = "";
			    int seconds = 0;
			    if (autoInstall) {
				seconds = 5;
			    }

			    if (launchAfterInstallation && installation) {
				if (seconds > 0) {
				    textToShow = "\nThe application will be launched in " + seconds + " second" + (seconds > 1 ? "s" : "");
				} else {
				    textToShow = "\nThe application will now be launched";
				}
			    }

			    if (seconds > 0) {
				GUIUtil.showInformationInTime(type + " completed" + textToShow + tempFinal, seconds * 1000);
			    } else {
				GUIUtil.showInformation(type + " completed" + textToShow + tempFinal);
			    }

			    // Launch the application, if configured to do so.
			    if (launchAfterInstallation && installation) {
				launchApplication();
			    }

			    dispose();
			} else {
			    // The installation or uninstallation failed
			    String text = type + " failed";
			    if (log.length() == 0) {
				text += " with no error message.";
			    } else {
				text += ":\n" + log.toString();
			    }
			    if (installerExitCode != 0) {
				text += "\n(exitCode: " + installerExitCode + ")";
			    }
			    text += tempFinal;
			    if (autoInstall) {
				// Automatic installation mode (The installation was launch using the
				// "AutoInstall" parameter).
				GUIUtil.showErrorMessageInTime(text, 25_000);
				dispose();
				System.exit(1);
			    } else {
				// Normal mode
				GUIUtil.showErrorMessage(text);
				SwingUtilities.invokeLater(new Runnable() {
				    @Override
				    public void run() {
					installButton.requestFocusInWindow();
				    }
				});
			    }
			}
		    }
		}
	    });
	}

	// Update the enabled status.
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		updateEnabled();
	    }
	});
    }

    /**
     * Method for warning that the ABT Installer is going to launch the currently
     * installed version of the application.
     */
    private void warnLaunch() {
	String versionToCheck = getCurrentlyInstalledVersion();
	if (installationData.version == null) {
	    // The installer version is unknown.
	    GUIUtil.showWarning(
		    "NOTE: This will launch the currently installed version, which might NOT be the same version as the installer version");
	} else if (!(installationData.version.equals(versionToCheck))) {
	    // The currently installed version is different from the version in the installer.
	    GUIUtil.showWarning("NOTE: This will launch the currently installed version \"" + versionToCheck + "\", and not the installer version \""
		    + installationData.version + "\"!");
	}
    }

    /**
     * Method for launching the application using the standard launch type, based on
     * the {@link ApplicationType} of the application being installed.
     */
    private void launchApplication() {
	launchApplication(installationData.applicationType == ApplicationType.TUI);
    }

    /**
     * Method for launching the application.
     * <p>
     * If the type of application is "ApplicationType.BOTH", the launcher with
     * console in {@link #installationData} is used, otherwise the standard launcher.
     * The {@code withConsole} parameter decides whether the launcher is run in a
     * console window.
     * <p>
     * This method returns immediately, and an error message is shown if the launch
     * failed.
     * 
     * @param withConsole
     *            boolean indicating if the application being launched should be run
     *            in a console.
     * @see #installationData
     */
    private void launchApplication(boolean withConsole) {
	System.out.println("Launching the application...");
	// Create the parameters
	String command = null;
	String[] parameters = null;

	/* ##$ Set the launch command, depending on the application type and if it should be launched with a console. */
	System.out.println("withConsole: " + withConsole);
	System.out.println("installationData.applicationType: " + installationData.applicationType);
	String alwaysGenerateOutputCommand;
	if ((installationData.applicationType != ApplicationType.BOTH)) {
	    alwaysGenerateOutputCommand = installationData.launcherFileName;
	} else {
	    alwaysGenerateOutputCommand = installationData.launcherWithConsoleFileName;
	}
	System.out.println("alwaysGenerateOutputCommand: " + alwaysGenerateOutputCommand);

	switch (Util.getOSType()) {
	case WINDOWS:
	    if (withConsole) {
		command = "cmd.exe";
		parameters = new String[] { "/c", "start", "cmd", "/c", "\"\"" + alwaysGenerateOutputCommand + "\"\"" };
	    } else {
		command = alwaysGenerateOutputCommand;
	    }
	    break;
	case LINUX:
	    if (withConsole) {
		command = getLinuxTerminalCommand();
		parameters = getParametersLinux("Launching ", false, "", alwaysGenerateOutputCommand, null);
	    } else {
		command = alwaysGenerateOutputCommand;
	    }
	    break;
	case MAC:
	    command = alwaysGenerateOutputCommand;
	    break;
	default:
	    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
	}
	System.out.println(command + " " + Arrays.toString(parameters));

	// Get the environment variables, but only if the application isn't run in a
	// console.
	String[] environmentVariables;
	if (withConsole) {
	    environmentVariables = null;
	} else {
	    environmentVariables = PackageDesktopConstants.createEnvironmentVariablesArray();
	    System.out.println(Arrays.toString(environmentVariables));
	}

	// Start the application.
	final Process process = ProcessUtil.startCommand(command, true, environmentVariables,
		new File(installationData.installationPath), parameters);
	ProcessUtil.attachStdInput(process);

	// Create a thread which prints the output of the process and waits for it to
	// complete.
	Thread thread = new Thread() {
	    @Override
	    public void run() {
		final StringBuilder messageStringBuilder = new StringBuilder();
		ProcessOutput processOutput = new ProcessOutput() {
		    @Override
		    public void output(String text, boolean isError) {
			messageStringBuilder.append(text);
			// Replace "\r\r\n" with "\r\n".
			text = text.replace("\r\r\n", "\r\n");

			if (isError) {
			    System.err.print(text);
			} else {
			    System.out.print(text);
			}
		    }
		};

		// Wait for the process to be completed.
		final int exitCode = ProcessUtil.attachOutputAndWaitForExit(process, processOutput);
		System.out.println("exitCode: " + exitCode);

		if (exitCode != 0) {
		    // The launch failed. Show the output.
		    GUIUtil.runInEventThreadAndWait(new Runnable() {
			@Override
			public void run() {
			    GUIUtil.showErrorMessage("Launch of " + installationData.moduleName + " failed.\n" + "(exitCode: " + exitCode + ")\n"
				    + (messageStringBuilder.length() == 0 ? "" : ("Output:\n" + messageStringBuilder)));
			}
		    });
		}
	    }
	};
	thread.setPriority(Thread.MIN_PRIORITY);
	thread.start();
    }

    /**
     * Method for uninstalling the application.
     */
    private void uninstall() {
	hideGui();

	Thread thread = new Thread() {
	    @Override
	    public void run() {
		boolean result = doUninstall();
		reportResult(result, false, "Uninstallation");
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    /**
     * Method for uninstalling the application.
     * 
     * @return true if the uninstallation succeeded.
     */
    private boolean doUninstall() {
	try {
	    // Create the SimpleProgressJDialog.
	    createProgressJDialog();

	    // Declare the variable to use for installation log information.
	    log = new StringBuilder();

	    setProgress("Uninstalling...");
	    if (runUninstall(log) != 0) {
		return false;
	    }

	    waitForProgramToBeUninstalled();

	    if (!continueInstallation()) {
		// The uninstallation has been canceled
		return false;
	    }

	    // Check that the program has been uninstalled.
	    String currentlyInstalledVersion = getCurrentlyInstalledVersion();
	    if (currentlyInstalledVersion == null) {
		// The application was successfully uninstalled.
		return true;
	    } else {
		log.append("ERROR: The version \"" + currentlyInstalledVersion + "\" is still installed after uninstallation");
		return false;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    String stackTrace = ExceptionUtil.exceptionToString(e);
	    log.append(stackTrace);
	    return false;
	}
    }

    /**
     * Method for running "Uninstall.bat", "Uninstall.sh" or "Uninstall".
     * 
     * @param log
     *            the StringBuilder to log all output to.
     * @return the exit code returned from the uninstall command, or 1 if the
     *         uninstall script file doesn't exist.
     */
    private int runUninstall(final StringBuilder log) {
	String installationPath = installationData.installationPath;

	/* ##$ Run the command to uninstall the application. */
	String installCommand = null;
	ProcessOutput processOutput = new ProcessOutput() {
	    @Override
	    public void output(String text, boolean isError) {
		if (isError) {
		    System.err.println(text);
		} else {
		    System.out.println(text);
		}
		log.append(text);
	    }
	};
	String[] parameters = null;
	String uninstallFileName = null;

	switch (Util.getOSType()) {
	case WINDOWS:
	    uninstallFileName = installationPath + "Uninstall.bat";
	    if (writeAccessToProgramDirectory) {
		installCommand = installationPath + "Uninstall.bat";
	    } else {
		if (isWindowsXp) {
		    // Get the administrator user name
		    String adminUserName = getWindowsXpAdminUserName();

		    // Create a "temp.bat" file calling the uninstall batch file.
		    windowsUninstallRunAsHackPath = TEMP_WINDOWS_XP_BATCH_FILE_PATH;
		    String fileName = "temp.bat";
		    String line = "call \"" + installationPath + "Uninstall.bat" + "\" %1";

		    FileUtil.writeAppendLinesToFile(windowsUninstallRunAsHackPath + fileName, line);

		    installCommand = "cmd.exe";
		    parameters = getNoWriteAccessParametersWindowsXp(adminUserName, windowsUninstallRunAsHackPath, fileName, "TRUE");
		} else {
		    installCommand = installationPath + "Elevate privileges.bat";
		    parameters = getNoWriteAccessParametersWindows10(installationPath, "Uninstall.bat", "TRUE");
		}
	    }
	    break;
	case LINUX:
	    uninstallFileName = installationPath + "Uninstall.sh";
	    if (writeAccessToProgramDirectory) {
		installCommand = installationPath + "Uninstall.sh";
	    } else {
		installCommand = getLinuxTerminalCommand();
		parameters = getNoWriteAccessParametersLinux("Uninstalling ", installationPath, "Uninstall.sh", "TRUE");
	    }
	    break;
	case MAC:
	    uninstallFileName = installationPath + "Uninstall";
	    installCommand = installationPath + "Uninstall";
	    break;
	default:
	    throw new RuntimeException("Unknown OS type: " + Util.getOSType());
	}

	// Check that the uninstall file exists.
	if (!FileUtil.exists(uninstallFileName)) {
	    log.append("Uninstall script file \"" + uninstallFileName + "\" doesn't exist");
	    return 1;
	}

	// Execute the uninstall command.
	int exitCode = ProcessUtil.executeCommandStdInput(installCommand, processOutput, new File(installationPath), parameters);
	System.out.println("exitCode: " + exitCode);

	if ((exitCode == 1) && (Util.getOSType() == Util.OsType.WINDOWS)) {
	    // On Windows an exit code of 1 from the uninstall script is treated as
	    // success.
	    return 0;
	} else {
	    return exitCode;
	}
    }

    /**
     * Method for waiting for the program to be uninstalled. The waiting is done by
     * waiting for the {@link #getCurrentlyInstalledVersion()} method to return null.
     */
    private void waitForProgramToBeUninstalled() {
	int i = 0;
	while (i++ < 200) {
	    if (getCurrentlyInstalledVersion() == null) {
		// The application has been uninstalled.
		return;
	    }

	    if (!continueInstallation()) {
		// The uninstallation has been canceled
		return;
	    }

	    Util.sleep(100);
	}

	// Timeout reached. Simply continue
    }

    /**
     * Method for installing the application manually.
     */
    private void installManually() {
	hideGui();

	Thread thread = new Thread() {
	    @Override
	    public void run() {
		boolean result = doInstallManually();
		reportResult(result, false, "Manual installation");
	    }
	};
	thread.setDaemon(true);
	thread.start();
    }

    /**
     * Method for manually installing the application: the installation files are
     * unzipped and the directory is opened.
     * 
     * @return true if the files were unzipped and the directory opened.
     */
    private boolean doInstallManually() {
	try {
	    // Create the SimpleProgressJDialog.
	    createProgressJDialog();

	    // Declare the variable to use for installation log information.
	    log = new StringBuilder();

	    /* ##$ Create the file. */
	    String path = FileUtil.getTempPath();
	    installerZipFileName = path + installationData.fileName;
	    unzipPath = path + StringUtil.firstCharUpperCase(FileUtil.calculateFileNameNoExtension(installationData.fileName)) + File.separator;

	    // Delete any temporary files.
	    if (!deleteTempFiles(false)) {
		return false;
	    }

	    if (!createFileInInstallerZipPathDirectory()) {
		return false;
	    }

	    if (!continueInstallation()) {
		return false;
	    }

	    /* ##$ Unzip the application. */
	    setProgress("Unzipping new version...");
	    if (!ZipUtil.unzipZipFile(installerZipFileName, unzipPath, true)) {
		return false;
	    }

	    if (!continueInstallation()) {
		return false;
	    }

	    // Make required files executable
	    if (!makeFilesExecutable(unzipPath)) {
		return false;
	    }

	    /* ##$ Display the unzip path directory. */
	    setProgress("Opening directory...");
	    Util.openDirectory(unzipPath);
	    // The unzipPath directory shouldn't be deleted, so unzipPath is set to null
	    unzipPath = null;

	    // Success
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    String stackTrace = ExceptionUtil.exceptionToString(e);
	    log.append(stackTrace);
	    return false;
	}
    }

    /**
     * Method for displaying the about box.
     */
    private void showAboutBox() {
	String currentlyInstalledVersion = getCurrentlyInstalledVersion();

	GUIUtil.showInformation(" - - - - - - - - - - - ABT Installer - - - - - - - - - - -\n" +
		"Version: " + ElmeVexVersion.VERSION + " (Build: " + ElmeVexVersion.BUILD + ")\n" +
		"AR Common version: 1.1.8 (Build: 1532)\n" +
		"Compiled for installing \"" + installationData.moduleName + "\" version: " + installationData.version + "\n" +
		((currentlyInstalledVersion != null) ? "(Currently installed version: " + currentlyInstalledVersion + ")\n" : "") +
		((installationData.compiledBy != null) ? (installationData.compiledBy + "\n") : "") +
		"(writeAccessToProgramDirectory: " + writeAccessToProgramDirectory + ")");
    }

    /**
     * Method for creating the SimpleProgressJDialog instance and assigning it to
     * {@link #progressJDialog}.
     */
    private void createProgressJDialog() {
	// Check if the SimpleProgressJDialog has already been created.
	if (progressJDialog != null) {
	    return;
	}

	// Create the SimpleProgressJDialog.
	progressJDialog = SimpleProgressJDialog.createProgressJDialog("Installation in progress", "Installation in progress", 400);
    }

    /**
     * Method for continueing the installation. This method returns whether the
     * installation should continue, i.e. that it wasn't canceled.
     * 
     * @return true if the installation should continue (i.e. it wasn't canceled).
     */
    private boolean continueInstallation() {
	if (progressJDialog == null) {
	    // No progress JDialog has been created, so the installation can't be canceled.
	    return true;
	}

	return !progressJDialog.hasBeenCanceled();
    }

    /**
     * Method for setting the progress to present on the SimpleProgressJDialog. The
     * method can be called from any thread.
     * 
     * @param progress
     *            the progress String which will be displayed in the
     *            SimpleProgressJDialog.
     */
    private void setProgress(final String progress) {
	if (progressJDialog == null) {
	    System.out.println(progress);
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    // Only update the progress if the dialog is visible.
		    if (progressJDialog.isVisible()) {
			progressJDialog.setProgress(progress);
		    }
		}
	    });
	}
    }
}
