package com.connection.auth2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The payload of the challenge login's request (class 1690): the login name as an auth string
 * (length, ASCII, zero padding to 4 bytes).
 */
public class ClientHandler {
    private final String loginName;

    public ClientHandler(String loginName) {
        this.loginName = loginName;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XYZAuthMessage.writeString(out, loginName);
        return out.toByteArray();
    }
}
