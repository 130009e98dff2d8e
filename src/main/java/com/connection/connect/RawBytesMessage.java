package com.connection.connect;

/**
 * Bytes that are already encoded, sent in one frame.
 */
public class RawBytesMessage implements OutgoingMessage {
    public final byte[] bytes;

    public RawBytesMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
