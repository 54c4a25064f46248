package com.ralnoro.dm.commands;

/**
 * Told when a command has run successfully.
 */
public interface CommandListener {

    /**
     * Gets no argument, so it cannot tell which command ran.
     */
    void commandExecuted();
}
