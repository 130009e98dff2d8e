package app.navigation;

import atws.shared.app.InNutshellFyiHandler;

/**
 * The services of the logged in session that the screens reach through
 * NavigationHub.getLoginIntents(): the FYI manager of the session and its "in a nutshell" FYI
 * handler, which keeps the count of unread notifications. A new session gets new ones.
 */
public final class SessionContext {

    private final InNutshellFyiHandler m_inNutshellFyiHandler = new InNutshellFyiHandler();
    private final Runnable m_terminator;

    /** terminator ends the session (the client logs out and starts a new context). */
    public SessionContext(Runnable terminator) {
        m_terminator = terminator;
    }

    /** Ends the session. */
    public void terminate() {
        m_inNutshellFyiHandler.reset();
        m_terminator.run();
    }

    /** Ends the session, as terminate(). */
    public void logout() {
        terminate();
    }

    /** The services of the session (the FYI manager among them). */
    public SessionContext services() {
        return this;
    }

    public SessionContext getFyiManager() {
        return this;
    }

    public InNutshellFyiHandler inNutshellFyiHandler() {
        return m_inNutshellFyiHandler;
    }

    public InNutshellFyiHandler inNutshellFyiCounterHandler() {
        return m_inNutshellFyiHandler;
    }

    /** The account selected in the session, Account.NONE before one is. */
    public account.Account account() {
        account.Account current = control.ConnectionController.getInstance().getCurrentAccount();
        return current == null ? account.Account.NONE : current;
    }
}
