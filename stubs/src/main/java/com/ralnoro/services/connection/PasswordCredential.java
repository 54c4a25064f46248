// Stand-in for the platform's connection credential: a user name with its password.
package com.ralnoro.services.connection;

/**
 * A user name and password, as recovered from a sign-in.
 */
public class PasswordCredential {

    private final String userName;
    private final String password;

    public PasswordCredential(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
