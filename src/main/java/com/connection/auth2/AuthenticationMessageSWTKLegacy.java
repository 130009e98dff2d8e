package com.connection.auth2;

import text.Logger;

/**
 * The mobile key step of older backends, class 770: the fields and steps of class 774.
 */
public class AuthenticationMessageSWTKLegacy extends AuthenticationMessageSWTK {

    public AuthenticationMessageSWTKLegacy(Logger logger) {
        super(logger);
    }

    public AuthenticationMessageSWTKLegacy(int messageId, Logger logger) {
        super(messageId, logger);
    }

    @Override
    public int getClassId() {
        return 770;
    }

    @Override
    public AuthenticationMessageSWTK create(int messageId) {
        return new AuthenticationMessageSWTKLegacy(messageId, getLogger());
    }
}
