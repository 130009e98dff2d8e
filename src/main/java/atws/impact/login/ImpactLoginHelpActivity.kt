/*
 * Shows a full-screen help page before login, hosting one fragment: the open-app page when an
 * intent for the bank app was passed, and the download page otherwise. The activity owns that
 * intent in hsbcMainAppIntent, keeps it across recreation inside a nested bundle, and wires the
 * fragment's listener. The listener routes login to the deep-link flow, open-app to the stored
 * intent or a market URL, and demo to DemoLoginLogic. Login is refused with a dialog for the
 * Australia region while the bank app is missing. On resume, a started zenith authentication sends
 * the user on to the login activity.
 */
package atws.impact.login

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Toast
import app.bridge.ConnectionClient
import app.resources2.ResourceStrings
import atws.activity.base.BaseActivity
import atws.activity.image.BaseStartupActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.DemoLoginLogic
import atws.shared.activity.login.DemoLoginLogic.DemoLoginUiProvider
import atws.shared.app.BaseClient
import atws.shared.auth.token.AuthProvider
import atws.shared.util.BankAppDetector
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import text.StringUtils
import utils.Logger2

class ImpactLoginHelpActivity : BaseActivity<BaseSubscription>(), DemoLoginUiProvider {

    companion object {
        private const val HSBC_MAIN_APP_INTENT = "HSBC_main_app_intent"

        @JvmStatic
        fun startActivity(context: Context, openHsbcWMbxIntent: Intent?) {
            val intent = Intent(context, ImpactLoginHelpActivity::class.java)
            // A null extra is allowed; it later selects the download fragment.
            intent.putExtra(HSBC_MAIN_APP_INTENT, openHsbcWMbxIntent)
            context.startActivity(intent)
        }
    }

    /**
     * Package id of the app to open on the market, picked by mode and, in Hsbc mode, by whether
     * the user region equals the Australia region.
     */
    fun packageName(): String = if (AllowedFeatures.isHsbcMode()) {
        if (StringUtils.areEqual(AuthProvider.getUserRegion(), AuthProvider.getAustraliaRegion())) "au.com.hsbc.hsbcaustralia" else "ae.hsbc.hsbcuae"
    } else {
        "com.ibkr.impact.app"
    }

    /**
     * Intent for opening the bank app; stays null when the download page is shown or nothing was
     * saved before recreation.
     */
    private var hsbcMainAppIntent: Intent? = null
    override fun allowShowNavMenu(): Boolean = false
    override fun supportsWideScreen(): Boolean = true
    override fun supportsTheming(): Boolean = true

    override fun getThemeId(): Int = if (AllowedFeatures.isHsbcMode()) {
        R.style.Theme_ImpactBase_Light_HSBC_Login
    } else {
        super.getThemeId()
    }

    override fun showToast(messageId: Int, duration: Int) {
        Toast.makeText(activity, messageId, duration).show()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog, bundle: Bundle?) {
        super.onPrepareDialog(id, dialog, bundle)
        // Dialog creation and updates are delegated to DemoLoginLogic; ids it does not build fall
        // back to the base activity.
        DemoLoginLogic.updateDialog(id, dialog, bundle)
    }

    override fun onCreateDialog(id: Int, bundle: Bundle?): Dialog? {
        val alertDialog = DemoLoginLogic.createDialog(activity, id, bundle)
        return alertDialog ?: super.onCreateDialog(id, bundle)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // A stable layout with a transparent status bar lets the help background extend behind the
        // status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT

        setFeatureFullscreen()

        setWindowBackground(R.drawable.impact_login_help_bg)

        setContentView(R.layout.single_fragment)

        val fragmentManager = supportFragmentManager
        // On first creation the intent extra decides which fragment is added. On recreation the
        // fragment manager has already restored the fragment, so only the intent is read back from
        // saved state.
        val fragment = if (savedInstanceState == null) {
            hsbcMainAppIntent = intent.getParcelableExtra(HSBC_MAIN_APP_INTENT)
            (if (hsbcMainAppIntent != null) HsbcOpenAppHelpFragment() else HsbcDownloadAppHelpFragment()).also {
                fragmentManager.beginTransaction().add(R.id.fragment_holder, it).commit()
            }
        } else {
            val bundle = savedInstanceState.getBundle(HSBC_MAIN_APP_INTENT)
            // From API 33 the typed getParcelable overload is used; older releases use the untyped
            // call.
            hsbcMainAppIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle?.getParcelable(HSBC_MAIN_APP_INTENT, Intent::class.java)
            } else {
                bundle?.getParcelable<Intent>(HSBC_MAIN_APP_INTENT)
            }
            // The cast assumes the holder contains an ImpactLoginHelpFragment, which both creation
            // branches add.
            fragmentManager.findFragmentById(R.id.fragment_holder) as ImpactLoginHelpFragment
        }
        // The fragment does not save its listener, so it is set again on every creation, including
        // after recreation.
        fragment.listener = object : ImpactLoginHelpFragment.LoginHelpListener {
            override fun onLoginClicked() {
                if (!BankAppDetector.isBankAppInstalled()) {
                    if (AuthProvider.getUserRegion() == AuthProvider.getAustraliaRegion()) {
                        // MOBILEPLAT-28521 do not login for the Australian region if HSBC MBX is not installed
                        Logger2.lw("Login has been blocked for the Australia region:  HSBC MBX isn't installed(MOBILEPLAT-28521)")
                        val message = ResourceStrings.getString(R.string.HSBC_AUSTRALIA_WEB_LOGIN_IS_NOT_AVAILABLE)
                        val suggestion = ResourceStrings.getString(R.string.HSBC_WE_WILL_KEEP_YOU_UPDATED)
                        val spannableString =
                            SpannableString("${message}\n${suggestion}").apply {
                                // Both spans cover only the message characters: for a 10-character
                                // message, indexes 0 to 9 are bold and 1.2 times larger, while the
                                // suggestion after the newline keeps normal style.
                                setSpan(StyleSpan(Typeface.BOLD), 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                setSpan(RelativeSizeSpan(1.2f), 0, message.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        BaseUIUtil.newAlertDialogBuilder(context)
                            .setMessage(spannableString)
                            .setPositiveButton(ResourceStrings.getString(R.string.DISMISS_LABEL), null)
                            .create().show()

                        // Returning here skips the deep-link login, so an Australia-region user
                        // without the bank app gets only the dialog.
                        return
                    }
                }
                val clientBridge = ConnectionClient.instance()
                clientBridge.loginSubscription().startIbrokerDhLogin { url ->
                    Logger2.log("ImpactLoginHelpActivity->Start deeplink:$url", true)
                    clientBridge.startLoginWithFlag(url, false)
                }
            }

            override fun onOpenAppClicked() {
                // The property is copied to a local so the null check holds for the startActivity
                // call.
                val mainAppIntent = hsbcMainAppIntent
                if (mainAppIntent != null) {
                    this@ImpactLoginHelpActivity.startActivity(mainAppIntent)
                } else {
                    // Without a stored intent, the market page for packageName() is opened through
                    // startLoginWithFlag.
                    val marketUrl = BaseUIUtil.composeAppOpenOnMarketUrl(packageName())
                    BaseClient.getInstance().startLoginWithFlag(marketUrl, false)
                }
            }

            override fun onDemoClicked() {
                DemoLoginLogic.loginWithDemoEmail(null, this@ImpactLoginHelpActivity)
            }
        }
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // The intent is saved only when present, so a restore without the bundle leaves it null
        // and open-app falls back to the market URL.
        if (hsbcMainAppIntent != null) {
            val args = Bundle().apply {
                putParcelable(HSBC_MAIN_APP_INTENT, hsbcMainAppIntent)
            }
            outState?.putBundle(HSBC_MAIN_APP_INTENT, args)
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // When zenith authentication has started, this screen forwards to the login activity on
        // every resume.
        if (BaseStartupActivity.zenithAuthStarted()) {
            BaseStartupActivity.startLoginActivity(this, true)
        }
    }
}
