/*
 * Contract for the front end: text output, prompts that fill in a DestHost, and progress callbacks
 * that Stats invokes.
 */
package com.ralnoro.dm;

public interface UI {
	
	public void initialize();
	
	public void showMessage(String s);
	public void showErrorMessage(String s);
	public void blankline();
	
	public void getUserID(DestHost host);
	public void getPassWord(DestHost host);
	public void getHostName(DestHost host);
	public void getDestDir(DestHost host);
	public void getSourceDir(DestHost host);
	public void getOptionsFromUser(DestHost host);
	
	public boolean noConsole();

	/**
	 * Stats calls this once scanning has finished, passing remaining files and bytes and an
	 * estimated time.
	 */
	public void reportFSC(double dUploadRate, int filesRemaining,
						  long bytesRemaining, int secondsRemaining);
	
	/**
	 * Stats calls this while scanning is still running.
	 */
	public void reportFSI(double upLoadRate, int filesMoved, 
							int filesFound, long fileScanRate);
	
	public void allFilesFound(int filesFound, long bytesFound);

	public void finalStats(double bytesPerSecondSinceStart, int filesMoved, 
							long bytesFound);
	

	
	
	
}
