package com.connection.connect;

/**
 * Anything the connection can send: its bytes are framed and written as they are.
 */
public interface OutgoingMessage {
    byte[] getBytes();
}
