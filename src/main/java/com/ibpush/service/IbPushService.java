package com.ibpush.service;

/**
 * The push channel of the app: a connection of its own to the push server, which delivers
 * notifications while the app is not logged in.
 */
public interface IbPushService {
    void handleEvent(PushEvent event);

    void stop();
}
