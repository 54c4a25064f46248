package com.ralnoro.dm;

import java.io.File;
import java.net.UnknownHostException;

/**
 * Collects details we need about destination host and tests them.
 * <p/>
 * This information includes the host name of the host where we will
 * install, the source (local) file system location, the destination
 * (remote) file system location, the userid and password.
 */
public class DestHost {
    /** Locale details */
    private static DMResource bundle = new DMResource(DestHost.class);

    /**
     * Username to use when connecting to the destination host
     */
    private String userid = null;

    /**
     * Password to provide to the destination host upon connection
     */
    private String password = null;

    /**
     * The destination host to connect to
     */
    private String hostname = null;

    /**
     * The location of a local depot to copy
     */
    private String sourcedir = null;

    /**
     * Where to put local depot contents on the destination host
     */
    private String destdir = null;

    /**
     * Which path separator the destination host uses.
     * <p/>
     * True means forward slashes, false means backslashes.  It is set in
     * confirm() depending on whether changing to "/" on the server
     * succeeds, and fixSlash() uses it so that all paths sent to the
     * destination server have the correct slash.
     */
    private boolean destUsesForwardSlashes = true;

    /**
     * Get the userid value from the credentials.
     *
     * @return userid value credential
     */
    public String getUserid() {
        return userid;
    }

    /**
     * Set the userid value from the credentials.
     *
     * @param userid the username to use
     */
    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Check whether the userid credential is set
     *
     * @return true if set; false if not
     */
    public boolean isUseridSet() {
        return ((userid != null) && !("".equals(userid)));
    }

    /**
     * Get the password to use to login to the destination.
     *
     * @return the password value to use when logging in
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set the password credential value.
     *
     * @param password password value
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Determine whether password credential is set
     *
     * @return true if set; false if not
     */
    public boolean isPasswordSet() {
        return ((password != null) && !("".equals(password)));
    }

    /**
     * Get the hostname credential value
     *
     * @return hostname value
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Set the hostname credential value
     *
     * @param hostname host name to use when connecting
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Determine whether hostname credential is set
     *
     * @return true if set; false if not
     */
    public boolean isHostnameSet() {
        return ((hostname != null) && !("".equals(hostname)));
    }

    /**
     * Return the sourcedir credential value
     *
     * @return sourcedir value
     */
    public String getSourcedir() {
        return sourcedir;
    }

    /**
     * Set the sourcedir credential value
     *
     * @param sourcedir the sourcedir path of a depot
     */
    public void setSourcedir(String sourcedir) {
        this.sourcedir = sourcedir;
    }

    /**
     * Determine whether sourcedir credential is set
     *
     * @return true if set; false if not set
     */
    public boolean isSourcedirSet() {
        return ((sourcedir != null) && !("".equals(sourcedir)));
    }

    /**
     * Get the destination directory credential value
     *
     * @return destination directory path value
     */
    public String getDestdir() {
        return destdir;
    }

    /**
     * Set the destination directory path value
     *
     * @param destdir destination directory path value
     */
    public void setDestdir(String destdir) {
        this.destdir = destdir;
    }

    /**
     * Determine whether the destination directory credential is set
     *
     * @return true if set; false if not
     */
    public boolean isDestdirSet() {
        return ((destdir != null) && !("".equals(destdir)));
    }

    /**
     * Determine whether all options are set.
     * This does not check that they are appropriate values.
     *
     * @return true if good; false if not
     */
    public boolean allOptionsSet() {
        // This checks only that each value is non-empty; confirm() checks whether they work.
        return (isUseridSet() && isPasswordSet() && isHostnameSet() &&
                isSourcedirSet() && isDestdirSet());
    }

    /**
     * Convert the separators in a path to the ones the destination host
     * uses.
     *
     * @param path a path from a depot
     * @return string with a modified separator
     */
    public String fixSlash(String path) {
        if (path == null)
            return null;

        // With forward slashes "a\b" becomes "a/b"; with backslashes "a/b" becomes "a\b".
        if (destUsesForwardSlashes) {
            return path.replace('\\', '/');
        } else {
            return path.replace('/', '\\');
        }
    }

    /**
     * Confirm that all options are good, and refresh destUsesForwardSlashes
     *
     * @param ui how we output messages
     * @return true if good; false if not
     */
    public boolean confirm(UI ui) {
        boolean result = false;

        // The source directory is checked locally before any network connection is tried.
        if ((sourcedir != null) && new File(sourcedir).isDirectory()) {
            try {
                FTPConnection testConnection = new FTPConnection(this, ui);
                // A failed login already printed its message, and result stays false.
                if (testConnection.isConnected()) {
                    // A server that accepts "/" is taken to use forward slashes; one that refuses
                    // it is taken to use backslashes.
                    result = testConnection.changeWorkingDirectory("/");
                    if (result) {
                        destUsesForwardSlashes = true;
                    } else {
                        destUsesForwardSlashes = false;
                    }
                    // This result replaces the one above, so the method returns true only if the
                    // destination directory can be entered.
                    result = testConnection.changeWorkingDirectory(fixSlash(destdir));
                    if (!result) {
                        ui.showErrorMessage(bundle.messageString("DestHost.badCWD.txt",
                                                                 destdir));
                    }
                    // The test connection is closed only on this path; an exception from the calls
                    // above leaves it open.
                    testConnection.disconnect();
                }
            } catch (UnknownHostException e) {
                ui.showErrorMessage(bundle.messageString("DestHost.badHostName.txt",
                                                         hostname));
                result = false;
            } catch (Exception e) {
                ui.showErrorMessage(bundle.messageString("DestHost.connectionError.txt",
                                                         e.toString()));
                result = false;
            }
        } else {
            ui.showErrorMessage(bundle.messageString("DestHost.badSourceDir.txt",
                                                     (sourcedir == null) ? "" :
                                                     sourcedir));
        }
        return result;
    }
}
