package com.connection.auth2;

/**
 * The challenge of the challenge login (class 1691): after the class id the challenge's id
 * (4 bytes), the 16-byte challenge and the 20-byte master key hash (SHA-1 of the master key with
 * its salt, which a farm login unlocks with the password).
 */
public class ChallengeData {
    private int id;
    private byte[] challenge;
    private byte[] masterKeyHash;

    /** Reads the challenge from len bytes of buf from offset (framed or not); false when too short. */
    public boolean decode(int len, byte[] buf, int offset) {
        int at = ChallengeAnswerMessage.bodyOffset(buf, offset) + 4;
        if (len < at + 4 + 16 + 20 || buf.length < len) {
            return false;
        }
        id = ChallengeAnswerMessage.readInt(buf, at);
        challenge = new byte[16];
        System.arraycopy(buf, at + 4, challenge, 0, 16);
        masterKeyHash = new byte[20];
        System.arraycopy(buf, at + 20, masterKeyHash, 0, 20);
        return true;
    }

    public boolean parse(int len, byte[] buf, int offset) {
        return decode(len, buf, offset);
    }

    public int getId() {
        return id;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public byte[] getMasterKeyHash() {
        return masterKeyHash;
    }
}
