package com.connection.auth2;

/**
 * The backend maps the login to another user (its demo or paper user).
 */
public class UserUpdate {
    public final String userName;
    public final boolean paper;

    public UserUpdate(String userName, boolean paper) {
        this.userName = userName;
        this.paper = paper;
    }
}
