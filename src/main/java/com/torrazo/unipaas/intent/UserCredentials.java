/*
 * Pairs a user name with a password in an object that cannot change after construction; both are
 * handed back exactly as given.
 */
package com.torrazo.unipaas.intent;

/**
 * A user name and password to be sent to the server at login.
 */
public class UserCredentials {
    private final String user;
    private final String password;

    public UserCredentials(String user, String password) {
        // Values are stored unchecked; null or empty strings are kept as they are.
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
