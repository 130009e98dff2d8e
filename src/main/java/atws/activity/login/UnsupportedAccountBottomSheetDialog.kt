/*
 * Builds a bottom sheet in code from a title and a message. It is a vertical column of the title,
 * the message and an OK button that dismisses the sheet. showDialog stores both strings in the
 * arguments bundle before showing the sheet under a fixed tag, and onCreateViewGuarded reads them
 * back with requireArguments. An instance made without those arguments therefore throws when its
 * view is built. The dismiss listener is a plain field and is not kept in the arguments, so a
 * sheet that the fragment manager recreates has none.
 */
package atws.activity.login

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil

/**
 * Tells that the account cannot log in to this app, with the server's title and message.
 */
class UnsupportedAccountBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private var m_dismissListener: DialogInterface.OnDismissListener? = null

    fun setDismissListener(listener: DialogInterface.OnDismissListener?) {
        m_dismissListener = listener
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The same 16 dp value pads the whole column and also sits above and below the message,
        // which spaces the three rows evenly.
        val padding = BaseUIUtil.dpToPx(16)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = requireArguments().getString(TITLE)
                textSize = 18f
            })
            addView(TextView(context).apply {
                text = requireArguments().getString(MESSAGE)
                setPadding(0, padding, 0, padding)
            })
            addView(Button(context).apply {
                setText(R.string.OK)
                setOnClickListener { dismiss() }
            })
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // super runs first, so the sheet's own dismissal is done before the caller's listener sees
        // it. With no listener set, nothing else happens.
        m_dismissListener?.onDismiss(dialog)
    }

    companion object {
        private const val TAG = "UnsupportedAccountBottomSheetDialog"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, title: String?, message: String?): UnsupportedAccountBottomSheetDialog {
            val dialog = UnsupportedAccountBottomSheetDialog()
            // A null title or message is stored as null, and the matching TextView then shows no
            // text.
            dialog.arguments = Bundle().apply {
                putString(TITLE, title)
                putString(MESSAGE, message)
            }
            dialog.show(fragmentManager, TAG)
            return dialog
        }
    }
}
