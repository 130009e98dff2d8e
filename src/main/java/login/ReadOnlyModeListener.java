package login;

/**
 * Hears a switch between read-only and read-write access that a login reply brings
 * (ConnectionController.setLoginListener).
 */
public interface ReadOnlyModeListener {

    /**
     * @param readOnly     the session is read-only now
     * @param wasReadWrite it was read-write before the reply
     */
    void onModeSwitch(boolean readOnly, boolean wasReadWrite);
}
