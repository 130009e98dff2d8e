package db;

import utils.Logger2;

/**
 * Sends a settings change to the backend and, once it is answered (and the stored settings follow
 * the answer), runs the settings screen's follow-up (a {@link atws.shared.activity.config.ConfigSetup}).
 * The connection installs the {@link Sender}; without one the follow-up runs at once, so the
 * screen shows the settings as they are stored.
 */
public final class ConfigDispatcher {

    /** Sends the settings and runs onDone when the backend answered (or failed). */
    public interface Sender {
        void send(ConfigParams params, Runnable onDone);
    }

    private static volatile Sender s_sender;

    private ConfigDispatcher() {
    }

    public static void setSender(Sender sender) {
        s_sender = sender;
    }

    public static Sender getSender() {
        return s_sender;
    }

    public static void dispatch(ConfigParams params, Runnable followUp) {
        Sender sender = s_sender;
        if (params == null || params.isEmpty() || sender == null) {
            if (sender == null) {
                Logger2.log("ConfigDispatcher.dispatch: no sender for " + params);
            }
            if (followUp != null) {
                followUp.run();
            }
            return;
        }
        sender.send(params, followUp != null ? followUp : () -> { });
    }
}
