package com.ralnoro.dm.commands;

/**
 * Thrown when a command is not in a valid state to run.
 */
public class CommandValidationException extends CommandException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; no cause can be attached here.
     */
    public CommandValidationException(String message) {
        super(message);
    }
}
