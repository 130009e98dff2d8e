package client;

import control.AppType;

/**
 * Who the client is, as backend services are told.
 */
public class ClientInfo {
    public static String getClientAppName() {
        return AppType.currentApp().nameForExternalService();
    }
}
