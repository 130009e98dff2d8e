package lorvavia;

/**
 * The settings the LorvaVia (second factor) flows read and reset: QA and simulation switches, the
 * device UUID change and the network and logging choices. AppConfig keeps them.
 */
public interface LorvaViaSettings {

    void resetSimulationFlags();

    boolean isUuidChanged();

    void setUuidChanged(boolean val);

    void setLorvaViaUuidRecoveryDeclined(boolean declined);

    boolean isLorvaViaQaMode();

    boolean isLorvaViaSimulateSlowRecoveryCheck();

    int getLorvaViaSleep();

    boolean isPublicNetwork();

    boolean isExtendedLog();
}
