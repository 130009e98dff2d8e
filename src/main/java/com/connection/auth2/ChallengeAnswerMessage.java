package com.connection.auth2;

import java.io.ByteArrayOutputStream;

/**
 * A message of the challenge login (auth mode 0): its class id (1690 request, 1691 challenge,
 * 1692 answer, 1693 result) as a 4-byte big-endian int, then its payload. toBytes frames it with
 * the "#%#%" marker and the length (AuthenticationHandler.wrapMessage).
 */
public class ChallengeAnswerMessage {
    private static final byte[] MARKER = {35, 37, 35, 37};

    public final int classId;
    public final byte[] payload;

    public ChallengeAnswerMessage(int classId, byte[] payload) {
        this.classId = classId;
        this.payload = payload;
    }

    public static byte[] intToBytes(int value) {
        return XYZAuthMessage.intToBytes(value);
    }

    public static int bytesToInt(byte[] bytes) {
        return XYZAuthMessage.bytesToInt(bytes);
    }

    /** Where the class id starts: after the marker and length when the bytes are framed. */
    public static int bodyOffset(byte[] data, int offset) {
        boolean framed = data.length >= offset + 12;
        for (int i = 0; framed && i < 4; i++) {
            framed = data[offset + i] == MARKER[i];
        }
        return framed ? offset + 8 : offset;
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** The class id of a message, framed or not; 0 for too few bytes. */
    public static int readClassId(byte[] data) {
        int at = bodyOffset(data, 0);
        return data.length >= at + 4 ? readInt(data, at) : 0;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(intToBytes(classId), 0, 4);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return AuthenticationHandler.wrapMessage(toByteArray());
    }
}
