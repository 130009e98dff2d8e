package com.connection.auth2;

import java.util.Collections;
import java.util.List;

import tokens.TokenChoice;

/**
 * The second factor of a login.
 */
public class TwoFactorParams {

    /** The way the user passed the second factor, and the ways the backend offered (its selection). */
    public static class AuthInfo {
        private final TokenChoice currentAuth;
        private final List authList;

        public AuthInfo(TokenChoice currentAuth, List authList) {
            this.currentAuth = currentAuth;
            this.authList = authList != null ? authList : Collections.emptyList();
        }

        public TokenChoice getCurrentAuth() {
            return currentAuth;
        }

        public List getAuthList() {
            return authList;
        }
    }
}
