package login;

/**
 * Hears that a login completed (ConnectionController.setLoginStatusListener).
 */
public interface LoginStatusListener {

    /**
     * @param impLogin  the login was one of the impact build
     * @param allowCcp  the completed login allows CCP
     */
    void onLoginCompleted(boolean impLogin, boolean allowCcp);
}
