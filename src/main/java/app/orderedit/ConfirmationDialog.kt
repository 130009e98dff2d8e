/*
 * Confirmation dialog with the shared message and positive and negative buttons, which removes
 * itself by dialogId on either choice.
 */
package app.orderedit

import android.app.Activity
import ui.dialog.ActionDialogBase
import h5.LayoutIds
import h5.StringIds
import app.resources2.ResourceStrings

class ConfirmationDialog(activity: Activity, dialogId: Int, okCallBack: Runnable) : ActionDialogBase(activity, ResourceStrings.getString(StringIds.dialog_message), null, StringIds.positive_button, StringIds.negative_button, Int.MAX_VALUE,
        {
            /**
             * The callback runs before the dialog is removed; the negative button only removes it.
             */
            okCallBack.run()
            activity.removeDialog(dialogId)
        },
        { activity.removeDialog(dialogId) },
        null
) {
    override fun layoutResId(): Int {
        return LayoutIds.confirmation_dialog
    }
}
