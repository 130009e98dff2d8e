package com.ibpush.service;

/**
 * The push channel as the platform offers it (see IbPushService).
 */
public interface PushService extends IbPushService {
}
