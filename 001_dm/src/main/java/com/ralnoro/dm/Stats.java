/*
 * Collects file-scan and upload counters and reports progress to a UI. A daemon timer calls
 * showStats every 15 seconds. showStats derives rates from the counters and the values saved at
 * the previous tick, then stores new baselines. addFileSize feeds the scan, and allFilesFound
 * switches reports to remaining-work mode. addBytes records each finished upload, and
 * showFinalStats stops the timer.
 */
package com.ralnoro.dm;

import java.util.Timer;
import java.util.TimerTask;

public class Stats {
	
	private UI ui;
	
	private long startTime;
	private long lastTimeCheck = 0;
	
	/**
	 * Daemon timer (second argument true), so this timer alone does not keep the JVM running.
	 */
	Timer timer = new Timer("Progress", true);
	
	private long bytesFound = 0;
	private long bytesMoved = 0;
	private long bytesMovedAtLastCheck = 0;
	
	private int filesFound = 0;
	private int filesFoundAtLastCheck = 0;
	private int filesMoved = 0;
	
	private boolean fileScanFinished = false;
	
	public Stats(UI ui) {
		this.ui = ui;
		startTime = System.currentTimeMillis();
		lastTimeCheck = startTime + 1;

        // First report after 15 s, then one every 15 s.
        timer.schedule(new ProgressTask(), 15000, 15000);
	}
	
	class ProgressTask extends TimerTask {
		
        public void run() {
        	showStats();	                
        }
    }
	
	private void showStats() {

		// Elapsed time is cut to whole seconds by integer division, so 30,500 ms counts as 30 s.
		long bytesPerSecondSinceStart = (bytesMoved / ((System.currentTimeMillis() -startTime + 1)/1000));

		long bytesPerSecondSinceLastCheck = 
			(bytesMoved - bytesMovedAtLastCheck) / 
			((System.currentTimeMillis() - lastTimeCheck + 1) / 1000) ;

		double upLoadRate = bytesPerSecondSinceLastCheck/1E06;
		
		
		// The estimate assumes the average rate since start holds: 100,000,000 bytes left at
		// 2,000,000 B/s gives 50 s.
		if (this.fileScanFinished) {				
			// nothing uploaded yet means no rate to estimate from
			int secondsRemaining = bytesPerSecondSinceStart > 0
					? (int) ( (bytesFound - bytesMoved) / bytesPerSecondSinceStart)
					: 0;	
			
			ui.reportFSC(upLoadRate, 
							filesFound - filesMoved, 
							bytesFound - bytesMoved, secondsRemaining);
		} else {
			long fileScanRate = ((filesFound - filesFoundAtLastCheck) / 
								((System.currentTimeMillis() - lastTimeCheck)/1000)) ;
						
			ui.reportFSI(upLoadRate, 
					filesMoved, 
					filesFound, fileScanRate);
		}
		
		bytesMovedAtLastCheck = bytesMoved;
		lastTimeCheck = System.currentTimeMillis();
		filesFoundAtLastCheck = filesFound;
		
	}
	
	/**
	 * tell the stats that we found another file
	 * @param size
	 */
	public void addFileSize(long size) {
		filesFound ++;
		bytesFound += size;
	}
	
	public void allFilesFound() {		
		this.fileScanFinished = true;

		ui.allFilesFound(filesFound, bytesFound);
	}

	public void showFinalStats() {
		timer.cancel();
		
		double bytesPerSecondSinceStart = 
			(bytesMoved / (System.currentTimeMillis() - startTime + 1)) / 1000.0;
		
		ui.finalStats(bytesPerSecondSinceStart, filesMoved, bytesFound);
		
	}

	/**
	 * tell the stats than we uploaded some bytes
	 * @param filesize
	 */
	synchronized public void addBytes(long filesize) {
		bytesMoved += filesize;
		filesMoved ++;
	}
	
}
