/*
 * Shows a rating wizard bottom sheet that hosts RatingWebAppFragment. showIfNeeded requires all of
 * these: no suppression flag, more than 130 days since the last show, GCM registration, a
 * non-debug build and the feature flag. When every check passes it shows the sheet with the
 * trigger and records the time. The sheet starts out non-cancelable; a timer makes it cancelable
 * after CANCELABLE_DELAY, and the child web app can do so sooner. The timer and the cached child
 * are cleared when the view is destroyed.
 */
package atws.activity.rating2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.activity.melneno.WebDrivenFragment
import atws.app.R
import atws.shared.persistent.AppConfig
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.ConnectionController
import gcm.GcmRegistry
import java.util.Timer
import java.util.TimerTask
import utils.FeaturesHelper
import utils.Logger2

class RatingBottomSheet : TwsBottomSheetDialogFragment() {

    override fun onCreateViewGuarded(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, parent, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragment = null
        // Cancelling stops a pending task from changing cancelability after the view is gone.
        timer?.cancel()
        timer = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger2.log("Rating Wizard started")
        isCancelable = false
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread once CANCELABLE_DELAY (3000 ms) has passed.
                    isCancelable = true
                    timer = null
                    Logger2.log("Rating Wizard dialog cancel allowed")
                }
            }, CANCELABLE_DELAY)
        }
        // fragment is null after onDestroyView, so a child restored under the tag is reused first;
        // only when none exists is a new one created with this sheet's arguments, which carry the
        // trigger.
        if (fragment == null) {
            childFragmentManager.let { fm ->
                fragment = (fm.findFragmentByTag(RATING_FRAGMENT_TAG) as WebDrivenFragment<*>?)
                if (fragment == null) {
                    fragment = RatingWebAppFragment().apply {
                        arguments = this@RatingBottomSheet.arguments
                    }
                    fm.beginTransaction()
                        .add(R.id.fragment_holder, fragment!!, RATING_FRAGMENT_TAG)
                        .commit()
                }
            }
        }
    }

    private var timer: Timer? = null
    private var fragment: WebDrivenFragment<*>? = null

    companion object {

        const val TAG = "RATING_BOTTOM_SHEET"

        /**
         * 130 × 86,400,000 ms = 11,232,000,000 ms, which is above Int.MAX_VALUE, so the final
         * multiply is done as Long.
         */
        private const val IN_MILLIS_130_DAYS = 130 * 24 * 60 * 60 * 1000L
        private const val CANCELABLE_DELAY = 3000L
        private const val RATING_FRAGMENT_TAG = "RATING_FRAGMENT_TAG"

        fun shouldShowRating(now: Long): Boolean {
            val config = AppConfig.instance
            // The gap must be strictly greater: a sheet last shown at T passes at T plus 131 days
            // but fails at exactly T plus 130 days.
            return !config.isSuppressRatingWizard()
                    && now - config.getRatingWizardShowTime() > IN_MILLIS_130_DAYS
                    && GcmRegistry.isRegistered()
                    && !ConnectionController.isDebugBuild()
                    && FeaturesHelper.getInstance().isRatingWizardEnabled()
        }

        @JvmStatic
        fun showRatingWizardIfNeeded(fm: FragmentManager, trigger: String?) {
            showIfNeeded(fm, trigger)
        }

        fun showIfNeeded(fm: FragmentManager, trigger: String?) {
            val now = System.currentTimeMillis()
            if (shouldShowRating(now)) {
                val sheet = RatingBottomSheet().apply {
                    arguments = Bundle().apply { putString(RatingWebAppFragment.TRIGGER, trigger) }
                }
                sheet.show(fm, TAG)
                // The time is stored when the sheet is shown, so the 130-day wait restarts
                // whatever the user does in the wizard.
                AppConfig.instance.setRatingWizardShowTime(now)
            }
        }
    }
}
