package atws.activity.customereffortscore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.ces.CustomerEffortScoreManager
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment

/**
 * Sheet hosting the customer effort score survey of one trigger (a CES configuration id).
 */
open class BaseCustomerEffortScoreBottomSheet : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.single_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager already holds the survey.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, CustomerEffortScoreWebAppFragment().apply { arguments = Bundle(requireArguments()) })
                .commit()
        }
    }

    companion object {
        private const val TAG = "BaseCustomerEffortScoreBottomSheet"

        /** Shows the survey of the trigger and marks the trigger as shown. */
        @JvmStatic
        fun show(trigger: String, manager: FragmentManager) {
            CustomerEffortScoreManager.markTriggered(trigger)
            BaseCustomerEffortScoreBottomSheet().apply {
                arguments = Bundle().apply { putString(CustomerEffortScoreWebAppFragment.TRIGGER_KEY, trigger) }
            }.show(manager, TAG)
        }

        /** Shows the survey only while the trigger's configuration is loaded and not shown yet. */
        @JvmStatic
        fun showIfTriggerMatches(trigger: String, manager: FragmentManager) {
            if (CustomerEffortScoreManager.isPendingTrigger(trigger)) {
                show(trigger, manager)
            }
        }
    }
}
