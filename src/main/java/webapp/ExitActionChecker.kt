package webapp

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import atws.app.R

import org.json.JSONException
import org.json.JSONObject

/**
 * The exit request of a web app: the "data" object of its message ({"exit": true, ...}). A request
 * that carries a "message" is confirmed by the user first; the dialog shows its "title" and
 * "message", and EXIT runs the callback that performs the exit.
 */
object ExitActionChecker {

    @JvmStatic
    fun shouldConfirmExit(data: JSONObject): Boolean = data.optString("message").isNotEmpty()

    /** The exit request from its JSON text; null for no or invalid text. */
    @JvmStatic
    fun parseExitAction(exitAction: String?): JSONObject? =
        try {
            exitAction?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }

    @JvmStatic
    fun createDialog(activity: Activity, callback: Runnable, exitAction: String?): Dialog =
        AlertDialog.Builder(activity).setNegativeButton(R.string.CANCEL, null).create().also { prepareDialog(it, callback, exitAction) }

    /** Fills the dialog from the request; true as the dialog is handled. */
    @JvmStatic
    fun prepareDialog(dialog: AlertDialog, callback: Runnable, exitAction: String?): Boolean {
        val action = parseExitAction(exitAction)
        dialog.setTitle(action?.optString("title"))
        dialog.setMessage(action?.optString("message"))
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.context.getString(R.string.EXIT)) { _, _ -> callback.run() }
        return true
    }
}
