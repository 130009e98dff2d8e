package control;

/**
 * How ConnectionController.logoutAndDisconnect ends a session: whether the session's data is kept,
 * listeners are told, the connect state is reset, and whether a redirect follows.
 */
public class LogoutReason {
    public boolean keepData;
    public boolean notify = true;
    public boolean reset = true;
    public boolean redirect;

    public LogoutReason setKeepData(boolean keepData) {
        this.keepData = keepData;
        return this;
    }

    public LogoutReason setNotify(boolean notify) {
        this.notify = notify;
        return this;
    }

    public LogoutReason setReset(boolean reset) {
        this.reset = reset;
        return this;
    }

    public LogoutReason setRedirect(boolean redirect) {
        this.redirect = redirect;
        return this;
    }

    public boolean isKeepData() {
        return keepData;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean isRedirect() {
        return redirect;
    }

    @Override
    public String toString() {
        return "LogoutReason[keepData=" + keepData + ", notify=" + notify + ", reset=" + reset + ", redirect=" + redirect + "]";
    }
}
