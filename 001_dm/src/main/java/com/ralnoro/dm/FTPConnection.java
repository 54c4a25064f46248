package com.ralnoro.dm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A class that represents a connection to the destination host.
 * <p/>
 * This is a subclass of the Apache Commons FTPClient
 */
public class FTPConnection extends FTPClient {
    /** Locale details */
    private DMResource bundle = new DMResource(FTPConnection.class);

    /**
     * Are we connected?  Made true when initConnection is successful...
     * and so we provide a "get" method for that.
     */
    private boolean connected = false;

    /**
     * The destination host credentials to connect to
     */
    private DestHost credentials = null;

    /**
     * The user interface object
     */
    private UI ui = null;

    /**
     * Construct this FTP connection with the credentials to use.
     *
     * @param credentials the credentials used to connect
     * @param ui          How we output messages.
     * @throws SocketException if the constructor has a socket error with the FTP
     *                         connection
     * @throws IOException     if the constructor has an I/O error
     */
    public FTPConnection(DestHost credentials, UI ui)
            throws SocketException, IOException {

        super();
        this.credentials = credentials;
        this.ui = ui;

        initConnection();
    }

    /**
     * Establish our FTP connection to the destination host.
     *
     * @throws SocketException if we have trouble accessing the socket
     * @throws IOException     if we have some other non-socket IO problem
     */
    public void initConnection() throws SocketException, IOException {
        int reply;
        // connect throws UnknownHostException for a host that cannot be resolved, which confirm()
        // reports as a bad host name.
        connect(credentials.getHostname());
        reply = getReplyCode();

        if (FTPReply.isPositiveCompletion(reply)) {
            connected = login(credentials.getUserid(),
                    credentials.getPassword());
        } else {
            ui.showErrorMessage(bundle.messageString("FTPConnection.connectionFailed.txt"));
        }

        // disconnect is called on any failure, so a failed instance holds no open socket.
        if (!connected) {
            disconnect();
            ui.showErrorMessage(bundle.messageString("FTPConnection.loginFailed.txt"));
        } else {
            // Binary type keeps file bytes unchanged, and passive mode makes the client open the
            // data connections.
            setFileType(BINARY_FILE_TYPE);
            setPassiveMode(true);
        }
    }

    /**
     * Determines if the FTPConnection is connected.
     *
     * @return true if connected, false if not
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Set active or passive mode.
     *
     * @param setPassive If true set passive mode, else set active mode.
     */
    private void setPassiveMode(boolean setPassive) {
        if (setPassive) {
            this.enterLocalPassiveMode();
        } else {
            this.enterLocalActiveMode();

        }
    }

    /**
     * Create a new directory on the FTP server.
     *
     * @param serverDir The new server directory
     * @return true if created, false if not
     * @throws IOException Thrown when we have an IO error
     */
    public boolean mkdir(String serverDir) throws IOException {
        boolean result = false;
        boolean retry = false;
        do {
            retry = false;
            try {
                result = makeDirectory(serverDir);
                if (result) {
                    // The permission change is sent only for a directory just created; its result
                    // is not checked.
                    sendSiteCommand("chmod 755 " + serverDir);
                }
            } catch (FTPConnectionClosedException e) {
                // After the server closes the connection this reconnects and retries; if the
                // connection keeps closing the loop never ends.
                initConnection();
                retry = true;
            }
        } while (retry == true);

        return result;
    }

    /**
     * Upload one file.
     * <p/>
     * Note you need a fully-qualified path to the file here.  Since
     * we may be running in some directory other than where the file lies,
     * no assumptions can be made about how the source file relates to the
     * destination file.
     *
     * @param localFile  fully-qualified name of the file on our local file system
     * @param serverFile the path (relative to the server-defined working directory)
     *                   of the file to create
     * @return true if successful
     * @throws IOException Thrown when we have an IO error
     */
    public boolean uploadFile(String localFile, String serverFile)
            throws IOException {
        FileInputStream in = null;
        boolean result = false;
        boolean retry = false;
        do {
            retry = false;
            try {
                in = new FileInputStream(localFile);
                // A closed connection retries the whole file from the start with a new stream.
                result = storeFile(serverFile, in);
            } catch (FTPConnectionClosedException e) {
                initConnection();
                retry = true;
            } catch (FileNotFoundException e) {
                // A missing local file is reported and the method returns false without retrying.
                ui.showErrorMessage(bundle.messageString("FTPConnection.noFile.txt",
                                                         localFile));
            }
            // The stream is closed after every attempt, including the one that failed, before a
            // retry opens a new one.
            if (in != null) {
                in.close();
            }
        } while (retry == true);
        return result;
    }
}
