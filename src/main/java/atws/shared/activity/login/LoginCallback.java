/*
 * Result callback that adds one hook for a completed login.
 */
package atws.shared.activity.login;

import utils.ResultCallback;

public interface LoginCallback extends ResultCallback {

    void onLoginComplete();
}
