/*
 * Holds a timestamp and a random value that create takes together, the current time in
 * milliseconds and a 64-bit value from SecureRandom. toJson writes them under the keys "t" and
 * "rnd".
 */
package com.connection.auth2;

import java.security.SecureRandom;

import org.json.JSONObject;

import text.Log2;

public class RejoinAuthParams {

    public final long timestamp;
    public final long random;

    public RejoinAuthParams(long timestamp, long random) {
        this.timestamp = timestamp;
        this.random = random;
    }

    public static RejoinAuthParams create() {
        long t = System.currentTimeMillis();
        return new RejoinAuthParams(t, new SecureRandom().nextLong());
    }

    public String toJson() {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();
            jsonObject.put("t", timestamp);
            // Long.toHexString treats the value as unsigned, so -1 becomes "ffffffffffffffff" with
            // no minus sign.
            jsonObject.put("rnd", Long.toHexString(random));
        }
        catch (Exception e)
        {
            Log2.err("failed to hash rejoin auth parameters", e);
            jsonObject = null;
        }
        // Returns null instead of throwing when building the JSON fails.
        return jsonObject == null ? null: jsonObject.toString();
    }

    public long getRandom() { return random; }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "SingleStepStChallenge=["+
                "timestamp="+timestamp+
                ", rand="+random+
                ']';
    }

}
