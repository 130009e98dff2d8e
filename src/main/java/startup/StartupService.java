package startup;

import atws.app.TwsApp;

import com.ibpush.service.PushEvent;

/**
 * What the app starts once it is created: the push channel, which runs where the device has
 * registered for push and stops otherwise.
 */
public final class StartupService {
    private static final StartupService s_instance = new StartupService();
    private boolean started;

    private StartupService() {
    }

    public static StartupService getInstance() {
        return s_instance;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            TwsApp.instance().startOrStopIbPushService(PushEvent.START);
        }
    }
}
