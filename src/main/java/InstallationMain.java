/*
 * Builds an InstallationData record for a resource-type install of the Timer module, then creates
 * an ElmeVex with that record and the command-line arguments on the Swing event dispatch thread.
 */
import abt.packaging.desktop.PackageDesktopConstants;

import elmevex.ElmeVex;
import elmevex.InstallationData;

import javax.swing.SwingUtilities;

public class InstallationMain
{
	
	// main( args )
	public static void main( final String[] args )
	{
		final InstallationData installationData = new InstallationData();
		installationData.type = InstallationData.Type.RESOURCE;
		installationData.moduleName = "Timer";
		installationData.version = "2.0.4";
		installationData.applicationType = PackageDesktopConstants.ApplicationType.BOTH;
		installationData.resourceName = "/Timer-2.0.4.zip";
		installationData.mainJarFileNameWithPathPrefix = "Jars/timer-";
		installationData.launchAfterInstall = true;
		installationData.compiledBy = "Compiled by ABT version " + "1.0.20" + " (Build: " + "843" + "), AR Common version: " + "1.1.8" + " (Build: " + "1532" + ")";
		
		// The ElmeVex constructor call is queued for the event dispatch thread, so main returns
		// right away. The record is fully filled before it is queued, and it is final so the
		// anonymous Runnable can capture it.
		SwingUtilities.invokeLater
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					new ElmeVex( args, installationData );
				}
			}
		);
	}
}
