package notifications;

import android.app.Activity;

/**
 * Shows a wizard that arrived while no screen was up.
 */
public interface PromptHandler {

    void showPendingWizard(Activity activity);
}
