/*
 * Runnable whose run hands the client, session, credentials, connection type and redirect flag
 * held by a PostLoginRunnable and its LoginRunnable to ConnectionClient.continueLoginFor, which
 * continues the login.
 */
package app.bridge;

public class ConnectRunnable implements Runnable {
    public final PostLoginRunnable postLoginRunnable;

    public ConnectRunnable(PostLoginRunnable postLoginRunnable) {
        this.postLoginRunnable = postLoginRunnable;
    }

    @Override
    public void run() {
        ConnectionClient.continueLoginFor(postLoginRunnable.loginRunnable.connectionClient, postLoginRunnable.session,
                postLoginRunnable.loginRunnable.credentials, postLoginRunnable.loginRunnable.connectionType,
                postLoginRunnable.redirectDisabled);
    }
}
