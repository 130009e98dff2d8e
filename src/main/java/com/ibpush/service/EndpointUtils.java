package com.ibpush.service;

/**
 * The push endpoint is the registration id the messaging service gave this device.
 */
public final class EndpointUtils {
    private EndpointUtils() {
    }

    /** A registration id: some text without blanks. */
    public static boolean isValidEndpoint(String endpoint) {
        return endpoint != null && endpoint.trim().length() > 0 && endpoint.indexOf(' ') < 0;
    }
}
