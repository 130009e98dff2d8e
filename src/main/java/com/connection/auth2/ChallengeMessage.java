package com.connection.auth2;

import text.Log2;

/**
 * The result of the challenge login (class 1693): after the class id a 4-byte result, 1 = passed.
 */
public class ChallengeMessage {
    private int result;

    public boolean decode(int len, byte[] buf, int offset) {
        int at = ChallengeAnswerMessage.bodyOffset(buf, offset) + 4;
        if (len < at + 4 || buf.length < len) {
            result = 0;
            return false;
        }
        result = ChallengeAnswerMessage.readInt(buf, at);
        return true;
    }

    public boolean parse(int len, byte[] buf, int offset) {
        return decode(len, buf, offset);
    }

    public boolean isSuccess() {
        return result == 1;
    }

    /** A farm's result needs no answer: it is logged. */
    public void handle() {
        Log2.log("Challenge login result: " + (isSuccess() ? "passed" : "failed " + result), true);
    }
}
