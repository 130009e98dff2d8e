/*
 * Shows a notice confirm dialog with a resource title, a message formatted with the given
 * placeholder text and a positive button without a click handler, then calls setupDialog last.
 */
package atws.shared.chart;

import android.app.Activity;

import app.resources2.ResourceStrings;

import resources.StringIds;

import ui.dialog.ConfirmDialog;

public class TimePickerDialog2 extends ConfirmDialog {

    public TimePickerDialog2(Activity activity) {
        super(activity, 67, false, false, ResourceStrings.getString(StringIds.noticeDialogTitle));
        setMessageText(ResourceStrings.formatString(StringIds.noticeDialogMessage, "${mobileTws}"));
        setPositiveButton(ResourceStrings.getString(StringIds.noticeDialogButton), null);
        setupDialog();
    }
}
