package notifications;

import android.app.Activity;

import models.PromptRequest;
import ui.dialog.SelectionDialog;

/**
 * Keeps the server's prompts and shows the latest as a selection dialog on the screen in front.
 */
public interface WizardHandler {

    void recreateDialog(Activity activity);

    void clear();

    void addPrompt(PromptRequest promptRequest);

    void closeDialog(Activity activity);

    SelectionDialog getCurrentDialog();
}
