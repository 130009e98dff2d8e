package com.ibpush.service;

/**
 * Hears the notifications of the push channel.
 */
public interface PushListener {
    void onPushMessage(PushMessage message);
}
