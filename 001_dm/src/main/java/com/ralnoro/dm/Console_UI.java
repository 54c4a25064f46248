package com.ralnoro.dm;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A class to report information to a terminal.
 * <p/>
 * This is a class that implements the interface UI with a Console.
 */
public class Console_UI implements UI {
    /** Locale details */
    private DMResource bundle = new DMResource(UI.class);

    /** A Console to read from, if it exists. */
    private myConsole cons = null;

    /**
     * A simple class to start verifying that we have a usable Console object.
     * <p/>
     * Turns out Java 1.5 doesn't have a >Console< object,
     * so we can't just pass in a Console to the constructor, like we want to.
     * Instead we take the approach of making up the interface we want,
     * and then implement classes that will provide that interface for the
     * Console methods.
     */
    interface myConsole {
        /**
         * Get the value of a String from the console.
         *
         * @return the line read, or null on error
         */
        String readLine();

        /**
         * Read in a password from the current console.
         *
         * @param fmt    a format string
         * @param prompt the message to provide to the user
         * @return the password string to use
         */
        char[] readPassword(String fmt, String prompt);

        /**
         * Just a verification that our console has no problems so far.
         *
         * @return true if all is well, false otherwise
         */
        boolean ok();
    }

    /**
     * This class implements a command Console for Java versions 1.6 and beyond.
     * <p/>
     * We look up System.console() and the Console methods readLine and
     * readPassword by reflection, so this class still loads on a JVM that
     * has no Console class.  If System.console() returns null, ok() reports
     * false and this class does not come into use.
     */
    class Console1 implements myConsole {
        /**
         * The console methods are held as reflected Method objects so this class never names
         * java.io.Console directly.
         */
        Method readLineMethod;
        Method readPasswordMethod;

        Object consoleClass;
        boolean consoleGood = true;

        public Console1() {
            try {
                Class<?> systemClass = System.class;
                Method consoleMethod = systemClass.getMethod("console");
                // System.console() is static, so invoke gets a null target; it returns null when
                // no terminal is attached, for example when input is redirected.
                consoleClass = consoleMethod.invoke(null);
                if (consoleClass == null) {
                    consoleGood = false;
                    return;
                }
                // This local shadows the field of the same name: here it is the Class of the
                // console object, while the field holds the console itself.
                Class<?> consoleClass = this.consoleClass.getClass();
                readLineMethod = consoleClass.getMethod("readLine");
                // Console.readPassword takes a format and a varargs Object[], so the lookup has to
                // name Object[].class as the second parameter type.
                readPasswordMethod = consoleClass.getMethod("readPassword",
                        new Class[]{String.class, Object[].class});
            } catch (Exception e) {
                // A failure here leaves consoleGood true but the Method fields null, so a later
                // readLine or readPassword call throws inside its own try and returns null.
                e.printStackTrace();
            }
        }

        @Override
        public String readLine() {
            try {
                // readLine takes no arguments, so a null argument array is passed; a null result
                // means end of input.
                return (String) readLineMethod.invoke(consoleClass,
                        (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public char[] readPassword(String fmt, String message) {
            try {
                // The message is wrapped in its own Object[] so it fills the varargs parameter
                // rather than being spread as separate arguments.
                return (char[]) readPasswordMethod.invoke(consoleClass,
                        fmt, new Object[]{message});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean ok() {
            return consoleGood;
        }
    }

    /**
     * This class implements a command console for Java 1.5.
     * <p/>
     * Java 1.5 has no Console class, so this version reads from System.in
     * with a Scanner.  Passwords typed here are echoed.
     */

    class Console2 implements myConsole {
        /**
         * One Scanner is kept for the life of this object; a second Scanner on System.in could
         * buffer input ahead and lose it from the first.
         */
        Scanner in = new Scanner(System.in);
        boolean consoleGood = true;

        /**
         * Get the value of a String from the console.
         */
        @Override
        public String readLine() {
            // nextLine throws NoSuchElementException at end of input instead of returning null;
            // the option loop in DepotMover catches that and exits.
            return in.nextLine();
        }

        /**
         * Print the prompt and read the password as a plain line.
         */
        @Override
        public char[] readPassword(String fmt, String msg) {
            System.out.printf(fmt, msg);
            // The text comes from a plain line read, so it is echoed to the terminal as typed.
            return in.nextLine().toCharArray();
        }

        @Override
        public boolean ok() {
            return consoleGood;
        }
    }

    /**
     * Common initialization method for this instance
     */
    public void initialize() {
        // This is a substring test, so any version string containing "1.5." picks the Scanner
        // version; every other version picks the reflective Console version.
        String javaVersion = System.getProperty("java.version");

        //Java version 1.5 doesn't support the Console class
        //In that case, use the other version of the class
        if (javaVersion.indexOf("1.5.") != -1) {
            cons = new Console2();
        } else {
            //If we are here, we are on 1.6 or greater.
            //We *can* use console, so we certainly should.
            cons = new Console1();
        }

        // A null cons is how the rest of this class, and noConsole(), tell that no interactive
        // input is possible.
        if (!cons.ok()) {
            System.out.println(bundle.messageString("UI.noCons.txt"));
            cons = null;
        }
    }

    /**
     * does this class have a console (initialize())
     *
     * @return true if there is no console to read from
     */
    public boolean noConsole() {
        return cons == null;
    }

    /**
     * Shows a regular message.
     *
     * @param message the message to display
     */
    public void showMessage(String message) {
        System.out.println(message);
    }

    /**
     * Shows an error message.
     *
     * @param message the message to display
     */
    public void showErrorMessage(String message) {
        System.err.println(message);
    }

    /**
     * Show a blank line to the user
     */
    public void blankline() {
        System.out.println("");
    }

    /**
     * Common method to ask a question of the user.
     *
     * @param message       question to ask
     * @param defaultAnswer the default answer (if any) as a string
     * @return the value the user provided or null
     */
    public String askQuestion(String message, String defaultAnswer) {
        boolean done = false;
        String response = null;

        // With no console every question answers null at once, so callers must handle a null
        // response.
        if (cons == null) {
            return null;
        }
        do {
            if (defaultAnswer != null && !"".equals(defaultAnswer)) {
                System.out.printf("%s [%s]:", message, defaultAnswer);
            } else {
                System.out.printf("%s:", message);
            }
            response = cons.readLine();
            // End of input ends the question the same way the Scanner version does.
            if (response == null) {
                throw new NoSuchElementException();
            }
            // An empty line takes the default; when there is no default the response stays empty
            // and the loop asks again.
            if (response != null && "".equals(response)) {
                response = defaultAnswer;
            }
            // An empty line with no default lands here, so this prints the message and asks again.
            if (response == null || "".equals(response)) {
                System.out.println(bundle.messageString("UI.valueRequired.txt"));
            }
            if (response != null && !"".equals(response)) {
                done = true;
            }
        }
        //Keep going until we get something or we're interrupted
        while (done == false);
        return (response);
    }

    /**
     * Gets userid through console.
     */
    public void getUserID(DestHost credentials) {
        // The current userid is offered as the default, so pressing Enter keeps a value given on
        // the command line.
        credentials.setUserid(
                askQuestion(bundle.messageString("UI.userid.txt"),
                        credentials.getUserid()));
    }

    /**
     * Gets password through console.
     */
    @Override
    public void getPassWord(DestHost credentials) {
        String finalPasswordMessage = null;
        String passwordMessage = bundle.messageString("UI.password.txt");
        String defaultPassword = credentials.getPassword();

        // The default is shown only as stars of the same length, for example "secret" appears as
        // "[******]".
        if (defaultPassword != null && !"".equals(defaultPassword)) {
            finalPasswordMessage = String.format("%s [%s]:", passwordMessage,
                    repeatChar('*', defaultPassword.length()));
        } else {
            finalPasswordMessage = String.format("%s:", passwordMessage);
        }
        char[] passwd = null;
        if (cons != null) {
            // The prompt is already formatted, so "%s" passes it through unchanged even if it
            // holds a percent sign.
            passwd = cons.readPassword("%s", finalPasswordMessage);
            if (passwd == null) {
                // A null read clears the stored password, while an empty line keeps the current
                // one as the default.
                credentials.setPassword("");
            } else {
                String newPasswd = new String(passwd);
                if (!"".equals(newPasswd)) {
                    credentials.setPassword(newPasswd);
                }
            }
        }
    }

    private String repeatChar(char c, int length) {
        char[] result = new char[length];

        Arrays.fill(result, c);

        return new String(result);
    }

    /**
     * Gets the host name through the console.
     */
    @Override
    public void getHostName(DestHost credentials) {
        credentials.setHostname(
                askQuestion(bundle.messageString("UI.hostname.txt"),
                        credentials.getHostname()));
    }

    /**
     * Gets the source directory through console.
     */
    @Override
    public void getSourceDir(DestHost credentials) {
        credentials.setSourcedir(
                askQuestion(bundle.messageString("UI.sourcedir.txt"),
                        credentials.getSourcedir()));
    }

    /**
     * Gets the destination directory through the console.
     */
    @Override
    public void getDestDir(DestHost credentials) {
        boolean done = false;
        String response = null;

        do {
            // askQuestion returns null when there is no console, and matches would then throw;
            // getOptionsFromUser only calls this when a console exists.
            response = askQuestion(bundle.messageString("UI.destdir.txt"),
                    credentials.getDestdir());
            // An absolute path starts with "/", a backslash, or a drive letter such as "C:\";
            // anything else is asked again.
            if (response.matches("^(/|\\\\|([a-zA-Z]:\\\\)).*")) {
                done = true;
            } else {
                showErrorMessage(bundle.messageString("UI.needAbsolutePath.txt"));
            }
        } while (done == false);
        credentials.setDestdir(response);
    }

    /**
     * Gets a structure of information from the user.
     * <p/>
     * This is the place in the command console program where we ask the
     * user for information
     */
    @Override
    public void getOptionsFromUser(DestHost credentials) {
        if (cons != null) {
            getHostName(credentials);
            getUserID(credentials);
            getPassWord(credentials);
            getSourceDir(credentials);
            getDestDir(credentials);
        }
    }

    /**
     * The scan of all files to upload is complete.
     *
     * @param filesFound   the number of files found
     * @param bytesFound   the number of bytes found to upload
     * @see UI
     */
    @Override
    public void allFilesFound(int filesFound, long bytesFound) {
        // "%,d" adds grouping separators, so 1234567 bytes shows as "1,234,567" in the default
        // locale.
        String bytesFoundString = String.format("%,d", bytesFound);

        showMessage(bundle.messageString("Stats.allFilesFound.txt",
                filesFound, bytesFoundString));
    }

    /**
     * A periodic (interval-based) status report.
     *
     * @param uploadRate    the rate of bytes being uploaded (MB / second)
     * @param filesMoved    the number of files moves thus far
     * @param filesFound    the number of files found thus far
     * @param fileScanRate  the files / second being scanned
     * @see UI
     */
    @Override
    public void reportFSI(double uploadRate, int filesMoved, int filesFound,
                          long fileScanRate) {
        String uploadRateString = String.format("%.1f", uploadRate);

        showMessage(bundle.messageString("Stats.reportFSI.txt",
                uploadRateString, filesMoved, filesFound, fileScanRate));
    }

    /**
     * A periodic (completion-based) status report.
     *
     * @param uploadRate      the rate of bytes being upload (MB / second)
     * @param filesRemaining  the number of files remaining
     * @param bytesRemaining  the number of bytes remaining
     * @param secsRemaining   the number of seconds until finished
     * @see UI
     */
    @Override
    public void reportFSC(double uploadRate, int filesRemaining,
                          long bytesRemaining, int secsRemaining) {
        String uploadRateString = String.format("%.1f", uploadRate);
        // Bytes are shown in millions with one decimal, for example 2500000 bytes gives "2.5".
        String bytesRemainingString = String.format("%,.1f",
                (double) bytesRemaining / 1000000.0);

        showMessage(bundle.messageString("Stats.reportFSC.txt", uploadRateString,
                filesRemaining, bytesRemainingString, secsRemaining));
    }

    /**
     * A final (totals) status report.
     * <p/>
     * This includes the upload rate (computed since start) along with
     * the number of files moved and the number of bytes found.
     *
     * @param bytesPerSecondSinceStart the upload rate since start of upload (MB / second)
     * @param filesMoved               the number of files moved
     * @param bytesFound               the number of bytes found to move
     * @see UI
     */
    @Override
    public void finalStats(double bytesPerSecondSinceStart, int filesMoved,
                           long bytesFound) {
        String bytesFoundString = String.format("%,d", bytesFound);

        // The rate is passed as a double, so MessageFormat formats it with the locale's number
        // format rather than the one-decimal pattern used above.
        showMessage(bundle.messageString("Stats.finalStats.txt",
                bytesPerSecondSinceStart, filesMoved, bytesFoundString));
    }

}
