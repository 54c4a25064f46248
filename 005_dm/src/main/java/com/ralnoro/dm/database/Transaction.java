package com.ralnoro.dm.database;

/**
 * Neither commit nor rollback does anything, so nothing is applied or undone.
 */
public class Transaction {

    public void rollback() {
        // do nothing
    }

    public void commit() {
        // do nothing
    }

}
