/*
 * Runs a five-state connection state machine for the session: each connection callback picks a new
 * state under a lock, then applies that state's action to the SessionAccess target. An event that
 * does not fit the current state keeps that state, logs a warning with the last and current thread
 * names, and still reruns the current state's action. Actions run outside the lock, on the
 * caller's thread. The remaining callbacks pass restarts, redirects and auth errors straight on to
 * the session or the controller.
 */
package atws.shared.app;

import atws.shared.auth.ADsaManager;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionCallback;
import com.connection.connect.ConnectionListener;

import control.ConnectionController;
import control.LoginFailureReason;

import app.navigation.SessionAccess;

import text.LogMessage;
import text.StringUtils;

import utils.Logger2;
import utils.TextJoiner;

/**
 * Tracks the connection state and applies each state change to the session.
 */
public class ConnectionStatusHandler implements ConnectionCallback {

  /**
   * Data is the boxed isLongPolling flag. Only TRUE continues to secure connect; false or null
   * starts the login (SessionAccess.logout), as the secure connected state does.
   */
  public static final ConnectionState connectedState = new ConnectionState() {
    @Override
    public void apply(SessionAccess callback, Object data) {
      if (StringUtils.isEqual(data, Boolean.TRUE)) {
        ConnectionController.getInstance().doSecureConnect();
      } else {
        callback.logout();
      }
    }

    @Override
    public String getName() {
      return "CONNECTED";
    }
  };
  /**
   * Entered only from CONNECTED; its action ignores the data.
   */
  public static final ConnectionState secureConnectedState = new ConnectionState() {
    @Override
    public void apply(SessionAccess callback, Object data) {
      callback.logout();
    }

    @Override
    public String getName() {
      return "SECURE_CONNECTED";
    }
  };

  /**
   * Hands the disconnect's listener to the session; the listener is null when a background
   * disconnect failed the pending login.
   */
  public static final ConnectionState disconnectedState = new ConnectionState() {
    @Override
    public void apply(SessionAccess callback, Object data) {
      callback.setConnectionListener((ConnectionListener) data);
    }

    @Override
    public String getName() {
      return "DISCONNECTED";
    }
  };

  /**
   * Reached from CONNECTED, SECURE_CONNECTED or LOGGEDOUT; its action clears the session.
   */
  public static final ConnectionState loggedInState = new ConnectionState() {
    @Override
    public void apply(SessionAccess callback, Object data) {
      callback.clearSession();
    }

    @Override
    public String getName() {
      return "LOGGEDIN";
    }
  };

  /**
   * Reached from CONNECTED, SECURE_CONNECTED or LOGGEDIN; its action resumes the session.
   */
  public static final ConnectionState loggedOutState = new ConnectionState() {
    @Override
    public void apply(SessionAccess callback, Object data) {
      callback.resumeSession();
    }

    @Override
    public String getName() {
      return "LOGGEDOUT";
    }
  };

  /**
   * Guards state and lastChangeThread; the apply calls are made after it is released.
   */
  public final Object lock = new Object();
  public final SessionAccess callbackTarget;
  /**
   * Starts DISCONNECTED, so the first event that fits is onConnected or onDisconnected.
   */
  public ConnectionState state = disconnectedState;
  /**
   * Name of the thread behind the last event, logged with invalid-event warnings next to the
   * current thread's name.
   */
  public String lastChangeThread = "";
  /**
   * Null data for states whose actions ignore it.
   */
  public static final Object NO_DATA = null;

  public ConnectionStatusHandler(SessionAccess callback) {
    callbackTarget = callback;
  }

  @Override
  public void onDisconnected(ConnectionListener listener, Connection connection) {
    ConnectionState oldState;
    ConnectionState newState;
    synchronized (lock) {
      oldState = state;
      // Each of the five states defined here moves to DISCONNECTED, including DISCONNECTED itself,
      // whose action then runs again.
      if (isConnectedOrSecure(oldState) || oldState == loggedInState || oldState == loggedOutState || oldState == disconnectedState) {
        newState = disconnectedState;
      } else {
        newState = oldState;
        Logger2.warn(TextJoiner.join("Invalid state on onDisconnected: ", state.getName(), ". last=", lastChangeThread, " curr=", Thread.currentThread().getName()));
      }
      state = newState;
      lastChangeThread = Thread.currentThread().getName();
    }

    if (oldState == newState && oldState != disconnectedState) {
      if (listener != null) {
        listener.setActive(false);
      }
    }
    Logger2.debug("ConnectionStatusListener.onDisconnected() oldState=" + oldState.getName() + "; newState=" + newState.getName(), true);


    boolean wasAsyncBackground = ADsaManager.isInBackground();
    Logger2.debug(" wasDisconnected InBackground=" + wasAsyncBackground, true);

    // in background the pending login fails and the listener is not handed over
    if (wasAsyncBackground) {
      // Fails the pending login as connection lost and drops the listener, so DISCONNECTED's
      // action receives null; with no login processor the listener is passed on.
      login.LoginProcessor dispatcher = ConnectionController.getInstance().getLoginProcessor();
      if (dispatcher != null) {
        Logger2.debug("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
        dispatcher.onLoginFailure(LoginFailureReason.connectionLost);
        listener = null;
      }
    }

    transition(oldState, newState, listener);
  }

  @Override
  public void log(String message) {
  }

  @Override
  public void onConnected(long timestamp, boolean isLongPolling) {
    ConnectionState oldState;
    ConnectionState newState;
    synchronized (lock) {
      oldState = state;
      // Only DISCONNECTED accepts a connect; isLongPolling is boxed to Boolean as the data, and
      // CONNECTED's action uses it to choose between secure connect and logout.
      if (oldState == disconnectedState) {
        newState = connectedState;
      } else {
        newState = oldState;
        Logger2.warn(TextJoiner.join("Invalid state on onConnected: ", oldState.getName(), ". last=", lastChangeThread, " curr=", Thread.currentThread().getName()));
      }
      state = newState;
      lastChangeThread = Thread.currentThread().getName();
    }

    transition(oldState, newState, isLongPolling);
  }

  @Override
  public boolean isSecure() {
    return BaseTwsPlatform.getInstance().getSettings().isSecureEnabled();
  }

  @Override
  public void onRestartRequested() {
    callbackTarget.restart();
  }

  @Override
  public void onRedirect(String url) {
    ConnectionController.getInstance().handleRedirect(url);
  }

  @Override
  public void onAuthError(LogMessage errorMsg) {
    ConnectionController.getInstance().handleAuthError(errorMsg);
  }

  @Override
  public void onSecureConnected() {
    ConnectionState oldState;
    ConnectionState newState;
    synchronized (lock) {
      oldState = state;
      // Only CONNECTED moves on; the warning text reuses the onConnected wording.
      if (oldState == connectedState) {
        newState = secureConnectedState;
      } else {
        newState = oldState;
        Logger2.warn(TextJoiner.join("Invalid state on onConnected: ", oldState.getName(), ". last=", lastChangeThread, " curr=", Thread.currentThread().getName()));
      }
      state = newState;
      lastChangeThread = Thread.currentThread().getName();
    }

    transition(oldState, newState, NO_DATA);
  }

  public final boolean isConnectedOrSecure(ConnectionState name) {
    return name == connectedState || name == secureConnectedState;
  }

  @Override
  public void onLoggedIn() {
    ConnectionState oldState;
    ConnectionState newState;
    synchronized (lock) {
      oldState = state;
      // Example: LOGGEDOUT followed by onLoggedIn gives LOGGEDIN and clears the session; from
      // DISCONNECTED the state stays and its listener action reruns with null data.
      if (isConnectedOrSecure(oldState) || oldState == loggedOutState) {
        newState = loggedInState;
      } else {
        newState = oldState;
        Logger2.warn(TextJoiner.join("Invalid state on onLoggedIn: ", state.getName(), ". last=", lastChangeThread, " curr=", Thread.currentThread().getName()));
      }
      state = newState;
      lastChangeThread = Thread.currentThread().getName();
    }

    transition(oldState, newState, NO_DATA);
  }

  public void onLoggedOut() {
    ConnectionState oldState;
    ConnectionState newState;
    synchronized (lock) {
      oldState = state;
      // LOGGEDOUT is reachable from either connected state or from LOGGEDIN, but not from
      // DISCONNECTED or from itself.
      if (isConnectedOrSecure(oldState) || oldState == loggedInState) {
        newState = loggedOutState;
      } else {
        newState = oldState;
        Logger2.warn(TextJoiner.join("Invalid state on onLoggedOut: ", state.getName(), ". last=", lastChangeThread, " curr=", Thread.currentThread().getName()));
      }
      state = newState;
      lastChangeThread = Thread.currentThread().getName();
    }

    transition(oldState, newState, NO_DATA);
  }


  public final void transition(ConnectionState oldState, ConnectionState newState, Object data) {
    // The transition is logged at info level, but only when debug logging is on; apply runs every
    // time, even when the state did not change.
    if (Logger2.isDebugEnabled()) { // optimization check
      Logger2.info(TextJoiner.concat(oldState.getName(), "->", newState.getName()));
    }
    newState.apply(callbackTarget, data);
  }

  /**
   * A state is one shared object whose apply performs its action on the session; states are
   * compared by identity.
   */
  public interface ConnectionState {

    void apply(SessionAccess callback, Object data);

    String getName();
  }
}
