package com.connection.connect;

/**
 * The texts shown to the user when a stored token is to be unlocked for the login.
 */
public class TokenRequest {
    private final String m_title;
    private final String m_message;
    private final String m_details;

    public TokenRequest(String title, String message, String details) {
        m_title = title;
        m_message = message;
        m_details = details;
    }

    public String title() {
        return m_title;
    }

    public String message() {
        return m_message;
    }

    public String details() {
        return m_details;
    }
}
