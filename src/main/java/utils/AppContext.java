package utils;

import java.util.Map;

import com.connection.auth2.SsoToken;
import control.LoginTelemetryListener;
import control.LoginTelemetryManager;
import login.UserCredentials;
import ssoserver.SsoCallback;

public interface AppContext {
    boolean isReady();

    boolean isOnline();

    String getValue(String key);

    SsoToken resolveEntry(String key);

    void reset();

    void setListener(PlatformListener listener);

    boolean isActive();

    void setState(SsoCallback state, boolean refresh);

    String getName();

    boolean isEnabled();

    CharSequence getLabel(String key);

    void setFlag(boolean flag);

    void submit(String relativePath, String method, String secret, Map headers, Map params, ResultCallback callback);

    String describe(SsoToken token);

    boolean isPending();

    boolean isClosed();

    boolean isVisible();

    LoginTelemetryListener getPrimaryView();

    LoginTelemetryListener getSecondaryView();

    void refresh();

    boolean isSelected();

    String getTitle();

    boolean isLocked();

    void runWhenReady(Runnable task);

    LoginTelemetryManager getSettings();

    boolean isRunning();

    boolean matches(UserCredentials server);

    PlatformListener getCurrentListener();
}
