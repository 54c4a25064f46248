package com.ralnoro.dm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Move a depot tree (a directory tree of files) to another location.
 * <p/>
 * This program reads from local storage, and transports the data over FTP
 * to a specified destination.
 */
public class DepotMover {
    /**
     * Resources specific to this class
     */
    private static DMResource bundle = new DMResource(DepotMover.class);

    /**
     * Number of uploader threads, each with its own FTP connection.
     */
    private static final int MAX_FTPs = 3;

    /**
     * Process a depot copy.
     *
     * @param args array of strings from command line
     */
    public static void main(String[] args) {

        boolean optionsGood = false;

        //Use the console
        //Just do our best getting an interactive console.
        UI ui = new Console_UI();
        // initialize() must run before noConsole() and any question, since it decides whether a
        // console exists.
        ui.initialize();

        //No options yet
        DestHost credentials = new DestHost();

        //Parse command-line options, if any are given
        parse_args(args, credentials, ui);

        //Check if everything that we can check is OK
        if (credentials.allOptionsSet()) {
            // confirm is only tried when every option has a value; otherwise the loop below asks
            // for the missing ones.
            optionsGood = credentials.confirm(ui);
        }

        //If there was some kind of error, and we are non-interactive, skip out
        //The user has no way to fix the problem anyway
        if (!optionsGood && ui.noConsole()) {
            // Without a console the questions below would return nothing and the loop would never
            // end, so a bad set of options stops the program here.
            System.exit(1);
        }

        //Ask for options until they are confirmed
        try {
            while (optionsGood == false) {
                ui.showMessage(bundle.messageString("DepotMover.askForOptions.txt"));
                ui.getOptionsFromUser(credentials);
                optionsGood = credentials.confirm(ui);
            }
        } catch (NoSuchElementException e) {
            // End of console input during the questions ends the program with status 1.
            System.exit(1);
        }


        //Start uploading them
        try {
            startItUp(credentials, ui);
        } catch (Exception e) {
            ui.showErrorMessage(bundle.messageString("DepotMover.exception.txt",
                                                     e.getLocalizedMessage()));
            e.printStackTrace();
        }

    }

    private static void parse_args(String[] args, DestHost credentials, UI ui) {
        int count;

        if (args != null) {
            for (count = 0; count < args.length; count++) {
                if (args[count].equalsIgnoreCase("-userid")) {
                    // A flag given as the last argument, with no value after it, is ignored.
                    if ((count + 1) < args.length) {
                        count++;
                        credentials.setUserid(args[count]);
                    }
                } else if (args[count].equalsIgnoreCase("-password")) {
                    if ((count + 1) < args.length) {
                        count++;
                        credentials.setPassword(args[count]);
                    }
                } else if (args[count].equalsIgnoreCase("-hostname")) {
                    if ((count + 1) < args.length) {
                        count++;
                        credentials.setHostname(args[count]);
                    }
                } else if (args[count].equalsIgnoreCase("-destdir")) {
                    if ((count + 1) < args.length) {
                        count++;
                        credentials.setDestdir(args[count]);
                    }
                } else if (args[count].equalsIgnoreCase("-depot")) {
                    if ((count + 1) < args.length) {
                        count++;
                        credentials.setSourcedir(args[count]);

                    }
                } else if (args[count].equalsIgnoreCase("-help")){
                    usage(ui);
                    // -help ends the program at once, so options after it are never read.
                    System.exit(1);
                }


            }
        }
    }

    private static void usage(UI ui) {
        ui.showMessage(bundle.messageString("DepotMover.usage.txt"));
    }

    private static void startItUp(DestHost credentials, UI ui)
            throws InterruptedException, IOException {
        ui.blankline();
        ui.showMessage(bundle.messageString("DepotMover.starting.txt"));

        Stats stats = new Stats(ui);

        //Start some threads
        CountDownLatch latch = new CountDownLatch(MAX_FTPs);
        Thread[] upload = new Thread[MAX_FTPs];
        LinkedBlockingQueue<FileRack> files =
                new LinkedBlockingQueue<FileRack>();

        for (int i = 0; i < MAX_FTPs; i++) {
            upload[i] = new Thread(
                    new UploadSpinner(credentials, files, latch, ui, stats),
                    String.format("Uploader%d", i));
            upload[i].start();
        }

        //Our special worker thread needs to do directory makes
        FTPConnection dirMaker = new FTPConnection(credentials, ui);

        LinkedList<String> searchList = new LinkedList<String>();
        // Paths in the search list are relative to the source depot, starting with "." for its
        // root.
        searchList.addFirst(".");

        String[] dirList = null;
        String fullPath = null;
        String destPathName = null;
        File sourcePathFile = null;
        String currDir = null;
        File fin = null;

        while (!searchList.isEmpty()) {
            //This path is relative to the source depot
            currDir = searchList.remove();
            fin = new File(credentials.getSourcedir(), currDir);
            // list() returns null when the path cannot be read; such a directory is skipped.
            dirList = fin.list();
            if (dirList == null) {
                continue;
            }
            for (String path : new ArrayList<String>(Arrays.asList(dirList))) {
                //Path is relative, even if full path
                fullPath = Utils.joinPath(currDir, path);

                //Much easier to deal with fully-qualified thing
                sourcePathFile = new File(credentials.getSourcedir(), fullPath);
                destPathName = Utils.joinPath(credentials.getDestdir(),
                                              fullPath);

                if (sourcePathFile.isDirectory()) {
                    // Subdirectories go to the front of the list, so the walk is depth first.
                    searchList.addFirst(fullPath);
                    // Directories are made by this one connection during the walk, before
                    // uploaders can reach their files; a failed mkdir is ignored because the
                    // directory may already exist.
                    if (!(dirMaker.mkdir(credentials.fixSlash(destPathName)))) {
                        //here we might still proceed (if the error is that
                        //the directory already exists)
                    }
                    continue;
                }
                long sizeOfFile = sourcePathFile.length();
                // put blocks only if the queue is full, and this queue has no size limit, so the
                // scan never waits for uploaders.
                files.put(new FileRack(fullPath, sizeOfFile));
                stats.addFileSize(sizeOfFile);
            }
        }
        ui.showMessage(bundle.messageString("DepotMover.filescanFinished.txt"));
        stats.allFilesFound();

        //Dir creates are done
        dirMaker.disconnect();

        //Post sentinels
        for (int i = 0; i < MAX_FTPs; i++) {
            // One empty rack per uploader is queued after all files, so each thread takes exactly
            // one end marker after the real work.
            files.put(new FileRack());
        }

        //Our work is done.
        //Don't show any stats until all are finished
        latch.await();
        ui.showMessage(bundle.messageString("DepotMover.done.txt",
                                            credentials.getHostname()));

        stats.showFinalStats();
    }
}
