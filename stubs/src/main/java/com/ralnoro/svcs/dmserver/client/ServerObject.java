// Stand-in for the DM server client's server object: a job file held by the server, by path and type.
package com.ralnoro.svcs.dmserver.client;

/**
 * A job held by the DM server.
 */
public class ServerObject {

    /** Kinds of object the server holds. */
    public enum Type {
        DATA_JOB, PROCESS_JOB, PROFILE_JOB, PROCESS_SERVICE
    }

    private final String path;
    private final Type type;

    public ServerObject(String path, Type type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public Type getType() {
        return type;
    }
}
