/*
 * Base for the TST auth dialogs. It provides a logger prefixed with the subclass's logPrefix,
 * reads the call id from the fragment arguments, and routes failures to callback(). The shorter
 * authFailed overloads default logout to true and the error id to Integer.MAX_VALUE.
 */
package atws.shared.auth.token;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.AppController;

import fingerprint.AuthCallback;

import app.auth.token.TstAccessController;

import utils.Logger;
import utils.Logger2;

public abstract class TstBaseFragment extends BaseDialogFragment {
    /**
     * logPrefix is called during field initialization, before subclass fields are set, so
     * overrides must not depend on instance state.
     */
    private Logger m_logger = new Logger("TST:  " + logPrefix() + ": ");

    public void authFailed(String reason) {
        authFailed(reason, true);
    }

    public Logger log() {
        return m_logger;
    }

    public void authFailed(String reason, boolean islogout) {
        // Integer.MAX_VALUE stands in for the error id when there is no platform error id.
        authFailed(Integer.MAX_VALUE, reason, islogout);
    }

    public void log(String log) {
        log(log, true);
    }

    public void authFailed(int errMsgId, String errMsg, boolean islogout) {
        // When no callback exists, the failure is only logged, and the dialog stays as it is.
        long uid = callId();
        AuthCallback callback = callback();
        if (callback != null) {
            callback.authFailed(errMsgId, errMsg, uid, islogout);
        } else {
            Logger2.logWarning("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    public void log(String s, boolean islogout) {
        m_logger.log(s, islogout);
    }

    public static TstAccessController tstController() {
        return AppController.getInstance().getSettings();
    }

    @Override
    public abstract String logPrefix();

    public long callId() {
        // Bundle.getLong returns 0 when "atws.uid" is absent from the arguments.
        return getArguments().getLong("atws.uid");
    }

    public AuthCallback callback() {
        return tstController().getCallback();
    }

    @Override
    public void onResume() {
        log("onResume on " + this);
        super.onResume();
    }

    @Override
    public void dismiss() {
        log("dismiss on " + this);
        super.dismiss();
    }
}
