/*
 * Opens a new, independent Session on every call, and closing the factory has no effect.
 */
package com.ralnoro.dm.database;

public class SessionFactory {
    public Session openSession() {
        Session newSession = new Session();
        return newSession;
    }

    public void close() {
        // do nothing
    }
}
