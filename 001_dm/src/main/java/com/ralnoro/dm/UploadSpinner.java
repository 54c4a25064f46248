package com.ralnoro.dm;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.net.ftp.FTPConnectionClosedException;

/**
 * Worker that takes files from a shared queue and uploads each over its own FTP connection until
 * it meets a done marker.
 */
public class UploadSpinner implements Runnable {

	DestHost            credentials = null;
	LinkedBlockingQueue<FileRack> files = null;
	FTPConnection       ftp        = null;
	CountDownLatch      latch      = null;
	UI                  ui         = null;
	
	Stats stats = null;
	
	/**
	 * Throws if the connection cannot be made, so a running worker always starts connected.
	 */
	public UploadSpinner(DestHost credentials, 
		LinkedBlockingQueue<FileRack> files,
		CountDownLatch latch, UI ui, Stats stats) throws IOException {
		
		this.credentials = credentials;
		this.files       = files;
		this.latch       = latch;
		this.ui          = ui;
		this.stats       = stats;
		
		this.ftp         = new FTPConnection(credentials, ui);
		if (!this.ftp.isConnected()) {
			throw new IOException("Connection to FTP server failed");
		}	
	}
	
	public void run() {
		boolean done = false;
		FileRack fileToUpload = null;
		boolean retry = false;
		
		while (!done) {
			if (!retry) {
				try {
					// If interrupted, this worker stops without using fileToUpload.
					fileToUpload = files.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					done = true;
					continue;
				}		
			} else {
				retry = false;
				
				/*  note if retry == true, we have already taken a file
				     and we try to use the same one again, while the
				     server is timed out.
				*/
			}
			// A done marker ends only this worker; each worker needs its own marker to exit.
			if (fileToUpload.isDone()) {
				done = true;
			} else {
				// upload the file
				try {
					String destFilename = credentials.fixSlash(Utils.joinPath(credentials.getDestdir(), 
							fileToUpload.getFilename() ) );

					ftp.uploadFile(Utils.joinPath(credentials.getSourcedir(), 
							 fileToUpload.getFilename()), 
							 destFilename);
					// Bytes are counted only after both upload and chmod return without an
					// exception.
					ftp.sendSiteCommand("chmod 755 " + destFilename);
					
					stats.addBytes(fileToUpload.getFilesize());
										
				} catch (FTPConnectionClosedException e) {
					// try to reconnect here, and retry the same fileToUpload
				
					try {
						ftp.initConnection();
						retry = ftp.isConnected();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Retries only when reconnecting succeeded; otherwise this worker stops.
					done = !retry;
				} catch (IOException e) {
					// Other I/O errors drop the file and go on to the next one.
					e.printStackTrace();
				}			
			}
		}// end of while loop	
		
		// Signals the waiting thread that this worker has finished.
		latch.countDown();
		
	}

	
}
