package com.connection.auth2;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The answer to a challenge (class 1692 payload): the challenge's id (4 bytes) and the answer
 * bytes. A farm's answer is the challenge AES-128 (ECB) encrypted under the first 16 bytes of its
 * key.
 */
public class ChallengeAnswerCipher {
    private final byte[] answer;
    private final int id;

    /** The answer to the challenge of the id. */
    public ChallengeAnswerCipher(byte[] answer, int id) {
        this.answer = answer;
        this.id = id;
    }

    /** The farm's answer: the challenge encrypted under the key. */
    public ChallengeAnswerCipher(byte[] key, byte[] challenge) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] k = new byte[16];
        System.arraycopy(key, 0, k, 0, 16);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        this.answer = aes.doFinal(challenge);
        this.id = 0;
    }

    public byte[] getAnswer() {
        return answer;
    }

    public byte[] toBytes() {
        byte[] out = new byte[4 + answer.length];
        System.arraycopy(XYZAuthMessage.intToBytes(id), 0, out, 0, 4);
        System.arraycopy(answer, 0, out, 4, answer.length);
        return out;
    }
}
