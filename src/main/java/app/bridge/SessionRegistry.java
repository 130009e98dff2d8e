package app.bridge;

import control.ConnectionController;

import login.LoginReply;

/**
 * What the app keeps of the current session beside the connection: the info of its last login.
 */
public final class SessionRegistry {
    private static final SessionRegistry s_instance = new SessionRegistry();

    private final LoginInfo m_loginInfo = new LoginInfo();

    private SessionRegistry() {
    }

    public static SessionRegistry instance() {
        return s_instance;
    }

    public LoginInfo loginInfo() {
        return m_loginInfo;
    }

    /** The last login reply; update() hands its branding (white label and its logo) to the controller. */
    public static final class LoginInfo {
        private volatile LoginReply m_reply;

        public void update(LoginReply reply) {
            m_reply = reply;
            ConnectionController.instance().setWhiteLabel(reply.whiteLabeledUser(), reply.logoUrl());
        }
    }
}
