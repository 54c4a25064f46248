package com.ralnoro.dm.commands;

/**
 * Thrown when a command cannot run or fails while running.
 */
public class CommandException extends Exception {

    /**
     * Fixed, so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes cause.toString().
     */
    public CommandException(Throwable cause) {
        super(cause);
    }
}
