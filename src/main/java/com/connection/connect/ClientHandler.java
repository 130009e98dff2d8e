package com.connection.connect;

import java.net.Socket;

/**
 * The client end of a Connection's link: the socket it reads and writes. A link over TLS is held by
 * atws.shared.app.SecureConnection, which also gives the backend's certificate.
 */
public class ClientHandler {
    protected final Socket socket;

    public ClientHandler(Socket socket) {
        this.socket = socket;
    }
}
