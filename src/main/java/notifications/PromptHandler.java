package notifications;

import android.app.Activity;

import db.WizardData;

/**
 * Shows a wizard that arrived while no screen was up.
 */
public interface PromptHandler {

    void showPendingWizard(Activity activity);

    /** Keeps a wizard that arrived without a screen until one can show it. */
    void setPendingWizard(WizardData wizard);
}
