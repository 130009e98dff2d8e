/*
 * Bottom sheet that invites an SMS user to enroll in LorvaVia, with enroll and skip buttons. A
 * Runnable supplied through showIfNeeded or isDisplaying is stored on the sheet and run when the
 * sheet is cancelled, when skip is pressed, or after enrollment starts. Enroll picks one of four
 * flows in a fixed priority order. On each resume the sheet dismisses itself if AppController no
 * longer wants it shown. The sheet is found by its fragment tag, and each later call replaces the
 * stored Runnable.
 */
package atws.activity.lorvavia

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity
import atws.app.R
import atws.shared.app.AppController
import atws.shared.persistent.AppSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.AllowedFeatures
import lorvavia.LorvaViaFlags
import lorvavia.LorvaViaState
import app.resources2.ResourceStrings
import navigation2.AssoAuthenticator

class SMSToLorvaViaBottomSheet : TwsBottomSheetDialogFragment() {

    /**
     * Runnable from the latest showIfNeeded or isDisplaying call; while it is null, cancel does
     * nothing.
     */
    private var m_cancelTask: Runnable? = null

    /**
     * This is the back-press or outside-tap path; the buttons call cancel themselves because
     * dismiss does not trigger onCancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancel()
    }

    private fun cancel() {
        m_cancelTask?.run()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val content = inflater.inflate(R.layout.sms_to_lorvavia, null)
        content.findViewById<Button>(R.id.enroll)?.apply {
            setOnClickListener {
                // Enrollment starts first, then the task runs and the sheet closes.
                enrollLorvaVia()
                cancel()
                dismiss()
            }
        }
        content.findViewById<Button>(R.id.skip)?.apply {
            setOnClickListener {
                cancel()
                dismiss()
            }
        }
        content.findViewById<TextView>(R.id.title).apply {
            // The title is filled from the resource with two placeholder arguments passed through
            // unchanged.
            text = ResourceStrings.getFormattedString(
                R.string.SMS_TO_LORVAVIA_MAIN,
                "\${companyNameShort}",
                "\${keyApp}"
            )
        }
        content.findViewById<ImageView>(R.id.icon).apply {
            // The icon depends on AllowedFeatures.isImpactNotGlobal.
            setImageResource(
                if (AllowedFeatures.isImpactNotGlobal()) R.drawable.ic_impact_ib_key
                else R.drawable.ic_key_ib_key
            )
        }
        return content
    }

    /**
     * The first matching branch wins: socket SSO when default LorvaVia is enabled for the current
     * state, else UUID recovery, else automatic recovery, else the plain enable-user screen. Both
     * recovery flags are read up front. For example, default off, no UUID recovery and canRecover
     * true opens LorvaViaRecoveryActivity.
     */
    private fun enrollLorvaVia() {
        val isUuidRecovery = AppSettings.AppMode.hasUuidRecovery()
        val isAutoRecover = LorvaViaFlags.canRecover(false)
        when {
            AllowedFeatures.isDefaultLorvaViaEnabled(LorvaViaState.instance().state()) -> {
                AssoAuthenticator.startSocketSso()
            }
            isUuidRecovery -> {
                startActivity(LorvaViaUuidRecoveryActivity.createStartIntent(activity, true))
            }
            isAutoRecover -> {
                startActivity(LorvaViaRecoveryActivity.createStartIntent(activity, true))
            }
            else -> {
                startActivity(Intent(activity, LorvaViaEnableUserActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The condition is checked again on every resume, so the sheet closes if it should no
        // longer be shown.
        if (!AppController.getInstance().shouldShowSmsBottomSheet()) {
            dismiss()
        }
    }

    companion object {
        private val TAG = "SMS_TO_LORVAVIA_BOTTOM_SHEET"

        @JvmStatic
        fun showIfNeeded(fragmentManager: FragmentManager, task: Runnable) {
            val sheet = fragmentManager.findFragmentByTag(TAG) ?: SMSToLorvaViaBottomSheet().apply {
                    show(fragmentManager, TAG)
            }
            (sheet as SMSToLorvaViaBottomSheet).m_cancelTask = task
        }

        @JvmStatic
        fun isDisplaying(fragmentManager: FragmentManager, task: Runnable): Boolean {
            fragmentManager.findFragmentByTag(TAG)?.let {
                (it as SMSToLorvaViaBottomSheet).m_cancelTask = task
                return true
            }
            return false
        }
    }
}
