/*
 * Shows an invalid-presets error message, taken from the Bundle under ERROR_MESSAGE, in a confirm
 * dialog with one negative button labelled with the title string.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import ui.dialog.ConfirmDialog;

import app.resources2.ResourceStrings;

import resources.StringIds;

import text.StringUtils;

import utils.Logger2;

public class InvalidPresetsDialog extends ConfirmDialog {
    public static final String TITLE = ResourceStrings.getString(StringIds.invalidPresetsTitle);

    public InvalidPresetsDialog(Activity ctx, int requestCode) {
        super(ctx, requestCode, false, false);
    }

    public static InvalidPresetsDialog create(Activity context, Bundle args) {
        InvalidPresetsDialog dialog = new InvalidPresetsDialog(context, 124);

        String message = null;
        if (args != null) {
            message = args.getString("ERROR_MESSAGE");
        }

        // Returns null when there are no args or the message is empty, so callers must handle a
        // null dialog.
        if (StringUtils.isNullOrEmpty(message)) {
            Logger2.err("Cannot create InvalidPresetsDialog, message is empty");
            return null;
        }

        dialog.setMessage(message);
        // The title text labels the negative button. With no listener, the button only closes the
        // dialog.
        dialog.setNegativeButton(TITLE, null);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
