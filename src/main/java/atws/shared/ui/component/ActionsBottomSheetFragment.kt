/*
 * Builds a bottom sheet from a server message and its actions: show() flattens the message text
 * and each action's caption and link into the fragment arguments, and onCreateViewGuarded rebuilds
 * them as a vertical column of the message followed by one full-width button per caption. A tap
 * passes the paired action to ClientMessageDisplay.onActionClick and then closes the sheet.
 * Captions and links travel as two parallel arrays, so an action's caption and link must share an
 * index.
 */
package atws.shared.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import atws.activity.base.ClientMessageDisplay
import atws.shared.ui.TwsBottomSheetDialogFragment
import db.UserApplicationContext

/**
 * Bottom sheet listing every action of a server message, one button each; a button opens the action's link.
 */
class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Without arguments the sheet shows an empty message and no buttons.
        val args = arguments ?: Bundle()
        // 16 dp in pixels; at density 2.0 the padding is 32 px.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        val message = TextView(context)
        message.text = args.getString(MESSAGE) ?: ""
        root.addView(message)
        val captions = args.getStringArray(CAPTIONS) ?: emptyArray()
        val urls = args.getStringArray(URLS) ?: emptyArray()
        // The captions drive the loop: a caption with no link at its index gets a null url through
        // getOrNull, and links past the last caption are dropped.
        captions.forEachIndexed { i, caption ->
            val action = UserApplicationContext.ActionItem(caption, urls.getOrNull(i))
            val button = Button(context)
            button.text = caption
            button.setOnClickListener { view ->
                ClientMessageDisplay.onActionClick(action, view)
                // Allowing state loss lets the sheet close even after the activity's state was
                // saved.
                dismissAllowingStateLoss()
            }
            root.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return root
    }

    companion object {
        const val MESSAGE = "actions.message"
        const val CAPTIONS = "actions.captions"
        const val URLS = "actions.urls"

        @JvmStatic
        fun show(activity: FragmentActivity, contextData: UserApplicationContext) {
            // A null action list yields two empty arrays, so the sheet shows only the message.
            val actions = contextData.actions ?: emptyList()
            val fragment = ActionsBottomSheetFragment()
            fragment.arguments = Bundle().apply {
                putString(MESSAGE, contextData.message)
                putStringArray(CAPTIONS, actions.map { it.caption }.toTypedArray())
                putStringArray(URLS, actions.map { it.url }.toTypedArray())
            }
            fragment.show(activity.supportFragmentManager, null)
        }
    }
}
