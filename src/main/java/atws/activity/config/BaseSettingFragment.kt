/*
 * Supplies settings fragments with a preference screen built by the connection controller's
 * settings builder and with dialogs looked up by numeric ID. onCreatePreferences must run first
 * because it creates m_logic, the AppConfigPreferences instance that most dialog cases and
 * subclasses use. The screenType() that each subclass returns decides which preferences get
 * populated. onViewCreated removes the list divider and, when the fragment's arguments ask for it,
 * makes back press finish the hosting activity.
 */
package atws.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import app.config.view.AppConfigPreferences
import atws.shared.activity.config.SettingScreen
import atws.shared.app.CertificateDialog
import atws.shared.app.CertificateHost
import com.connection.connect.ClientHandler
import control.ConnectionController
import java.security.cert.X509Certificate

abstract class BaseSettingFragment : BaseCommonSettingFragment() {
    /**
     * Maps a dialog ID to a dialog, and IDs not listed here go to the parent class. The
     * certificate case returns null without asking the parent when there is no client handler or
     * no certificate.
     */
    override fun onCreateDialog(dialogID: Int, bundle: Bundle?, activity: Activity): Dialog? {
        val dialog: Dialog? = when (dialogID) {
            129 -> {
                app.auth.token.AuthDialogController.createDismissDialog(activity)
            }

            132 -> {
                m_logic.buildAutoReconnectHelp(activity)
            }

            150 -> {
                m_logic.createPrivacyModeHelpDialog(activity)
            }

            70 -> {
                val clientHandler: ClientHandler = ConnectionController.getInstance().connectionValue.clientHandler ?: return null
                val certificate: X509Certificate = (clientHandler as CertificateHost).getCertificate()
                        ?: return null
                // Cancelable so that back press dismisses the certificate dialog.
                CertificateDialog(activity, null, certificate).apply {
                    this.setCancelable(true)
                }
            }

            41 -> {
                m_logic.primaryDialog
            }

            42 -> {
                m_logic.secondaryDialog
            }

            43 -> {
                m_logic.disableConfirmDialog
            }

            else -> {
                return super.onCreateDialog(dialogID, bundle, activity)
            }
        }
        return dialog
    }

    override fun onCreatePreferences(bundle: Bundle?, key: String?) {
        // Created here before the screen is populated, so m_logic is ready for subclasses that
        // call super first and then bind preferences, as DisplaySettingFragment does. Reading it
        // before this call throws because it is lateinit.
        m_logic = AppConfigPreferences(this)
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        ConnectionController.getInstance().settingsBuilder.populatePreferences(preferenceManager.context, screen, screenType())
        this.preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDivider(null)

        // Only an explicit true in the arguments enables this, and missing arguments or a missing
        // key keep normal back navigation. The callback is bound to viewLifecycleOwner, so it is
        // removed when the fragment's view is destroyed.
        if (arguments?.getBoolean(SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED) == true) {
            (activity as? FragmentActivity)?.let {
                // Back press closes the hosting activity
                it.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        it.finish()
                    }
                })
            }
        }
    }

    abstract fun screenType(): SettingScreen

    lateinit var m_logic: AppConfigPreferences

    companion object {
        const val SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED = "SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED"
    }
}
