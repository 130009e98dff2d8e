package notifications;

import android.app.Activity;

import ui.dialog.SelectionDialog;

/**
 * Shows the server's prompts as selection dialogs and hands on the answer.
 */
public interface WizardHandler {

    SelectionDialog createDialog(Activity activity, int request, boolean restoreState);

    SelectionDialog.SelectionListener createDialogCallback(SelectionDialog dialog);

    void onPromptResult(SelectionDialog dialog, String selected);
}
