package com.ralnoro.dm;

/**
 * An entry in the queue of files to upload.
 * <p/>
 * We put a file (and the file size) in a "rack" that is handed to the
 * uploader threads.
 * <p/>
 * It also has a guard value so that a thread (or threads) can know when
 * they are finished with their work (and thus, it can stop waiting on the queue).
 */
public class FileRack {
    /**
     * The file to upload, relative to the source depot
     */
    private String filename = null;

    /**
     * The size of the filename we are going to upload (expressed in bytes)
     */
    private long filesize = 0;

    /**
     * If the work of this uploader is done.
     */
    private boolean done = false;

    /**
     * Method to create an entry for an upload list given both filename and size.
     *
     * @param filename the filename we will upload
     * @param filesize the filesize of filename we will upload
     */
    public FileRack(String filename, long filesize) {
        // A null filename makes an end marker, the same as the no-argument constructor.
        if (filename == null) {
            done = true;
        } else {
            this.filename = filename;
            this.filesize = filesize;
        }
    }

    /**
     * Get the size of this filename.
     *
     * @return filesize of this filename
     */
    public long getFilesize() {
        return filesize;
    }

    /**
     * Set the size of this filename.
     *
     * @param filesize filesize for this filename
     */
    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * Method to create an entry for an upload list that means you are finished.
     */
    public FileRack() {
        // An end marker has a null filename and a size of zero.
        this.done = true;
    }

    /**
     * Check if there is +more+ work
     *
     * @return true if there is no more work
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Get the filename for this instance.
     *
     * @return the filename I refer to
     */
    public String getFilename() {
        return filename;
    }
}
