package atws.activity.contractdetails

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Sheet listing why the contract can't be traded. The reasons come in the arguments under
 * TRADING_INELIGIBILITY_REASONS and show in the layout's R.id.message view, or in a text view added
 * to the layout's root where it has none.
 */
abstract class BaseTradingRestrictedBottomSheetDialog : TwsBottomSheetDialogFragment() {

    @LayoutRes
    abstract fun layoutResource(): Int

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(layoutResource(), container, false)
        val reasons = arguments?.getCharSequence(REASONS_KEY)
        val messageView = root.findViewById<TextView>(R.id.message)
            ?: TextView(inflater.context).also { (root as? ViewGroup)?.addView(it) }
        messageView.text = reasons
        // The reasons may hold links.
        messageView.movementMethod = LinkMovementMethod.getInstance()
        return root
    }

    companion object {
        const val REASONS_KEY = "TRADING_INELIGIBILITY_REASONS"
    }
}
