/*
 * Handles the login button of a login screen in one of three ways, checked in order: show a region
 * selector, hand off to the installed bank app through a deep link, or open
 * ImpactLoginHelpActivity. On the deep-link path, startIbrokerDhLogin supplies the URL to a
 * callback, which wraps it in an ACTION_VIEW intent. The intent is started at once, or routed
 * through the help screen while isPaidWasLogged is false. The companion keeps the accepted
 * deep-link schemes and pulls the "tk" token out of such links.
 */
package atws.impact.login

import android.content.Intent
import android.net.Uri
import android.view.View
import app.bridge.ConnectionClient
import app.login.simulated.SimulatedLoginScreen
import atws.shared.activity.login.LoginView
import atws.shared.auth.token.AuthProvider
import atws.shared.persistent.AppConfig
import atws.shared.util.BankAppDetector
import text.StringUtils
import utils.Logger
import utils.Logger2

class HsbcLoginLogic(private val provider: LoginView) : SimulatedLoginScreen(provider) {

    override fun onLoginClick(loginButton: View) {
        // The region selector takes precedence, so the bank-app check is reached only when the
        // selector is switched off or the user region is not an impact region.
        if (AppConfig.INSTANCE.isHsbcShowRegionSelector() && AuthProvider.getUserRegion().isImpactRegion()) {
            provider.showRegionSelector()
        } else if (BankAppDetector.isBankAppInstalled()) {
            val clientBridge = ConnectionClient.instance()
            clientBridge.loginSubscription().startIbrokerDhLogin { url ->
                val helpScreen = !AppConfig.INSTANCE.isPaidWasLogged
                LOG.log("Start deeplink:$url ${if (helpScreen) ":first login: opening Help Screen" else ""}", true)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (!helpScreen) {
                    provider.getFragmentActivity().startActivity(intent)
                } else {
                    // A non-null intent makes the help activity show its open-app fragment, whose
                    // primary button fires this intent.
                    ImpactLoginHelpActivity.startActivity(provider.getFragmentActivity(), intent)
                }
            }
        } else {
            // A null intent makes the help activity show the download fragment instead.
            ImpactLoginHelpActivity.startActivity(provider.getFragmentActivity(), null)
        }
    }

    override fun updateButtonsState() = Unit

    companion object {
        private val SCHEMES = arrayOf("comhsbchsbcuaeworldtrader", "mauth")

        private val LOG = Logger("HsbcLoginActLogic.")

        val schemes: Array<String>
            get() = SCHEMES

        // Puts the deep link path without its first character as the "tk" token, if none is set yet
        fun extractToken(action: Uri, params: MutableMap<String, String?>) {
            // A token already present is kept, so an earlier source wins over the deep link.
            if (params.containsKey("tk")) {
                return
            }
            for (scheme in schemes) {
                if (Logger2.equalsString(action.scheme, scheme)) {
                    var tk = action.path
                    if (StringUtils.isNotEmpty(tk)) {
                        if (tk != null) {
                            tk = tk.replaceFirstChar { "" }
                            params["tk"] = tk
                        }
                        // The search stops only after a non-empty path; an empty path lets the
                        // loop try the remaining schemes.
                        return
                    }
                }
            }
        }
    }
}
