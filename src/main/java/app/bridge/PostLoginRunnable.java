package app.bridge;

import atws.shared.app.AppWorkerThread;

import account.session.UserSession;

/**
 * Callback of the SSL check started by LoginRunnable. continueLogin always runs on the worker
 * thread: directly when already there, queued otherwise.
 */
public class PostLoginRunnable implements Runnable {
    public final LoginRunnable loginRunnable;
    public final UserSession session;
    public final boolean redirectDisabled;

    public PostLoginRunnable(LoginRunnable attempt, UserSession session, boolean redirectDisabled) {
        this.loginRunnable = attempt;
        this.session = session;
        this.redirectDisabled = redirectDisabled;
    }

    @Override
    public void run() {
        final Runnable continueRunnable = new ConnectRunnable(this);
        if (AppWorkerThread.getInstance().isCurrentThread()) {
            continueRunnable.run();
        } else {
            AppWorkerThread.getInstance().execute(continueRunnable);
        }
    }
}
