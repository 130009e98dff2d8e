package caltelor;

import android.app.Activity;
import android.widget.Toast;

import app.navigation.DialogFactory;

/**
 * Shows what the spreads screen must tell the user: an error is shown on the current activity and
 * its action runs afterwards; the last error stays readable until the next request.
 */
public class ActionHelper {
    private String m_error;

    public void showError(String error, Runnable action) {
        m_error = error;
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                action.run();
            });
        } else {
            action.run();
        }
    }

    public String getError() {
        return m_error;
    }

    public void clearError() {
        m_error = null;
    }
}
