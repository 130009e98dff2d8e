package com.connection.auth2;

import utils.Logger2;

/**
 * Marks in the log the steps of the authentication that the log alone would not show.
 */
public final class AuthLog {
    private AuthLog() {
    }

    /** The login reconnects because the user is to select a second factor. */
    public static void markFactorSelection() {
        Logger2.log("AuthLog: 2nd factor selection, reconnecting", true);
    }
}
