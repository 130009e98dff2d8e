package atws.lorvavia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.resources2.ResourceStrings
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.DirectDebitUtils

/**
 * Sheet telling the user of direct debits to review. Its button opens the direct debit screen with
 * the transaction data of the arguments.
 */
class DirectDebitNotificationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { text = ResourceStrings.getString(R.string.LORVAVIA_DIRECTDEBIT_TITLE) })
            addView(Button(context).apply {
                text = ResourceStrings.getString(R.string.REVIEW_TASKS)
                setOnClickListener {
                    DirectDebitUtils.openDirectDebitScreen(requireActivity(), DirectDebitUtils.getTransactionData(arguments))
                    dismiss()
                }
            })
        }
    }

    companion object {
        private const val TAG = "DirectDebitNotificationBottomSheetDialogFragment"
        private const val TYPE_KEY = "atws.lorvavia.dd.notification.type"

        /**
         * Shows the sheet under the tag DirectDebitUtils looks for; the arguments carry the type
         * and the transaction data.
         */
        @JvmStatic
        fun show(fm: FragmentManager, type: DirectDebitNotificationType, args: Bundle?) {
            val arguments = Bundle(args ?: Bundle()).apply { putString(TYPE_KEY, type.name) }
            DirectDebitNotificationBottomSheetDialogFragment().apply { this.arguments = arguments }.show(fm, TAG)
        }
    }
}
