/*
 * Drives a web app screen in one of two modes. If the init data carries a server request,
 * subscribing first fetches an SSO link through AssoAuthenticator, writes its URL into initData
 * and only then runs the base subscribe. Otherwise the base subscribe runs at once. Named actions
 * sent from the page lead to login, paper trading login, sign-up or the home screen. CQE-type init
 * data gets a URL logic that adds a CQE service parameter and turns most page features off.
 */
package atws.activity.melneno.restapiwebapp.am

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.ActivityCollapser
import atws.activity.base.BaseActivity
import atws.activity.main.RootContainerActivity
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.WebDrivenFragmentActivity
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.SsoSkipUrlLogic
import atws.app.TwsApp
import atws.impact.welcome.ImpactWelcomeActivity
import atws.shared.activity.base.ActivityFinishCallback
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.AppStartupParamsMgr
import atws.shared.app.BaseClient
import atws.shared.app.BaseTwsPlatform
import atws.shared.app.LogoutHelper
import atws.shared.web.WebAppParams
import app.bridge.ConnectionClient
import control.AllowedFeatures
import control.ConnectionController
import control.DisconnectReason
import control.LoginFailureReason
import app.navigation.NavigationHub
import navigation2.AssoAuthenticator
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import ssoserver.ServerRequest
import utils.MacAddressProvider
import utils.UrlParams

open class Gen2WebViewSubscription(
  key: BaseSubscription.SubscriptionKey,
  initData: WebAppParams?
) : RestWebAppSubscription(key, initData) {
  /**
   * A non-null value selects SSO link mode in isLiveTradingAvailable, canSubscribe and
   * onSubscribeImpl.
   */
  private val ssoParams: ServerRequest? = initData?.serverRequest
  /**
   * Only openLiveTradingLoginScreen clears this, and nothing sets it back; read through
   * getLoginScreenEnabled.
   */
  private var loginScreenEnabled = true

  override fun isLiveTradingAvailable(): Boolean {
    // Live trading is offered only outside SSO link mode and while MacAddressProvider is enabled.
    return ssoParams == null && MacAddressProvider.getInstance().isEnabled
  }

  override fun handleError(errorCode: Int, message: String?): Boolean {
    // Codes 100 and 200 only produce a warning and report false; every other code goes to the base
    // handler.
    if (errorCode == 100 || errorCode == 200) {
      // these codes are only logged
      logger().warning(".errorHandle. Message is ignored: $message")
      return false
    }
    return super.handleError(errorCode, message)
  }

  override fun createUrlLogic(): RestWebAppUrlLogic {
    // Only the CQE SSO type gets CqeUrlLogic; every other type, and a null initData, falls to
    // SsoSkipUrlLogic.
    return if (initData?.ssoType == RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE) {
      CqeUrlLogic.getLogic(initData, this)
    } else {
      SsoSkipUrlLogic(initData, this)
    }
  }

  private fun startSsoLink(context: Context) {
    // Does nothing without ssoParams; the authenticator's result goes to onSsoLinkReceived.
    ssoParams?.also { ssoParams ->
      AssoAuthenticator.openInternalSsoWithListener(context, ssoParams) {
        onSsoLinkReceived(this@Gen2WebViewSubscription, it)
      }
    }
  }

  // region simple actions
  private fun openLoginScreen(): String? {
    BaseClient.getInstance().session.sessionSettings.setWebLoginFlag(false)
    LogoutHelper.logoutWithOptions(DisconnectReason.WEBAPP_REQUESTED, true, LoginFailureReason.silent)
    return null
  }

  private fun openLiveTradingLoginScreen(object_: JSONObject): String? {
    // Cleared before the mode check, so the login screen stays disabled even when the branch below
    // only logs an error.
    loginScreenEnabled = false
    BaseClient.getInstance().session.sessionSettings.setWebLoginFlag(false)
    val startupMode = AppStartupParamsMgr.getStartupMode()
    if (startupMode == AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) {
      (getActivityHost()?.activityIfSafe as? WebDrivenFragmentActivity<*>)?.let {
        it.finishWebAppActivity()
        LogoutHelper.logoutWithOptions(startupMode.logoutState(), true, LoginFailureReason.silent)
      }
    } else {
      logger().err(".openLiveTradingLoginScreen failed. Client is not Email verification mode")
    }
    return null
  }

  private fun openHomeScreen(): String? {
    val customFragment = getActivityHost()?.fragment as WebDrivenFragment<*>
    // The fragment gets the back press first; the root container opens only if the fragment does
    // not consume it.
    if (!customFragment.onBackPressed()) {
      getActivityHost()?.activityIfSafe?.also { activity ->
        activity.runOnUiThread {
          openRootContainer(activity)
        }
      }
    }
    return null
  }
  // endregion

  override fun onSubscribeImpl() {
    if (ssoParams != null) {
      val activity = getActivityHost()?.activityIfSafe
      if (activity != null) {
        // With no pending intent the link starts now; otherwise a local broadcast receiver waits
        // for the connection-restored action.
        if (BaseClient.getInstance().session.takePendingIntent() == null) {
          startSsoLink(activity)
        } else {
          // the SSO link is started once the connection is restored
          val instance = LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
          val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
              // The receiver unregisters itself on the first broadcast, so the SSO link starts
              // only once per subscribe.
              instance.unregisterReceiver(this)
              finishSsoLink(this@Gen2WebViewSubscription, activity)
            }
          }
          instance.registerReceiver(receiver, IntentFilter("atws.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION"))
        }
      } else {
        // Without a live activity nothing subscribes; the error is only logged.
        logger().err(".onSubscribeImpl SSO Link mode. No UI present")
      }
    } else {
      super.onSubscribeImpl()
    }
  }

  override fun canSubscribe(): Boolean {
    // On top of the base check, SSO link mode needs a host and a ready account and key, while
    // plain mode needs MacAddressProvider enabled.
    return (super.canSubscribe()) && if (ssoParams != null) (getActivityHost() != null && AllowedFeatures.isAccountAndKeyReady()) else MacAddressProvider.getInstance().isEnabled
  }

  @Throws(JSONException::class)
  override fun handleAction(rawMessage: JSONObject, currentUrl: String?): String? {
    // Generic web app actions take precedence over the names below; each handled name returns null
    // as its reply.
    if (handleWebAppAction(currentUrl)) {
      return null
    }
    return when (currentUrl) {
      "open_login_email_verify" -> {
        openLiveTradingLoginScreen(rawMessage)
      }

      "open_signup" -> {
        openSignUp()
        null
      }

      "open_paper" -> {
        openPaperTradingLoginScreen()
      }

      "open_login" -> {
        openLoginScreen()
      }

      "open_home" -> {
        openHomeScreen()
      }

      else -> {
        super.handleAction(rawMessage, currentUrl)
      }
    }
  }

  /**
   * Lets the companion's loadSsoLink reach the base subscribe, because this class's override would
   * start the SSO link flow again.
   */
  private fun superOnSubscribeImpl() {
    super.onSubscribeImpl()
  }

  private fun openPaperTradingLoginScreen(): String? {
    BaseClient.getInstance().session.sessionSettings.setWebLoginFlag(true)
    // Three outcomes, each returning null: in email verification mode the activity goes back; when
    // the server is not prod-like paper, paper login starts on the UI thread; otherwise only a
    // warning is logged.
    return if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
      (getActivityHost()?.activityIfSafe as? WebDrivenFragmentActivity<*>)?.onBackPressed()
      null
    } else if (!ConnectionController.getInstance().serverEventsInstance.isProdLikePaper) {
      getActivityHost()?.activityIfSafe?.apply {
        runOnUiThread {
          openPaperTradingLogin()
        }
      }
      null
    } else {
      logger().warning("openPaperTradingLoginScreen client is already in paper trading mode")
      null
    }
  }

  private fun openPaperTradingLogin() {
    ConnectionClient.getInstance2().loginInternal(true, true, null)
  }

  private fun openSignUp() {
    logger().log("openSignUp", true)
    // The user is logged out first, then the sign-up path opens on the UI thread.
    LogoutHelper.logoutWithOptions(DisconnectReason.EMAIL_VERIFY_STARTUP_MODE, false, LoginFailureReason.silent)
    BaseTwsPlatform.runOnUiThread {
      openSignUpActivity(this)
    }
  }

  fun getLoginScreenEnabled(): Boolean {
    return loginScreenEnabled
  }

  override fun loggerName(): String {
    return "Gen2WebViewSubscription"
  }

  /**
   * Builds the CQE variant: it adds SERVICE=CQE.LOGIN to the base URL, enables SSO, closes on
   * logout and opens links externally. Toolbar, theme, locale, dark mode, navigation, keep-alive,
   * zoom and the account requirement are all turned off.
   */
  class CqeUrlLogic(initdataHolder: WebAppParams, callback: RestWebAppUrlLogic.UrlLogicCallback) : RestWebAppUrlLogic(initdataHolder, callback) {
    override fun ssoType(): RestWebAppSsoParamsMgr.SSOTypeForWebApps {
      return RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE
    }

    override fun name(): String {
      return "CQEUrlLogic"
    }

    @Throws(RestWebAppUrlLogic.URLComposeException::class)
    override fun composeURL(ssoParams: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
      return super.composeURL(ssoParams).apply {
        // Appended to the builder that the base composeURL returned, so every base parameter stays
        // in place.
        UrlParams.addParam(this, "SERVICE", "CQE.LOGIN")
      }
    }

    override fun showsToolbar(): Boolean {
      return false
    }

    override fun isSsoEnabled(): Boolean {
      return true
    }

    override fun closesOnLogout(): Boolean {
      return true
    }

    override fun isAccountRequired(): Boolean {
      return false
    }

    override fun addsThemeParam(): Boolean {
      return false
    }

    override fun addsLocaleParam(): Boolean {
      return false
    }

    override fun supportsDarkMode(): Boolean {
      return false
    }


    override fun supportsNavigation(): Boolean {
      return false
    }
    override fun keepsSessionAlive(): Boolean {
      return false
    }

    override fun allowsZoom(): Boolean {
      return false
    }

    override fun opensLinksExternally(): Boolean {
      return true
    }

    companion object {
      internal fun getLogic(initData: WebAppParams, callback: RestWebAppUrlLogic.UrlLogicCallback): CqeUrlLogic {
        return CqeUrlLogic(initData, callback)
      }
    }
  }

  private class TopActivityCallback : ActivityFinishCallback {
    /**
     * Used when collapsing to the main activity; the welcome screen starts only if that activity
     * had already finished.
     */
    override fun onTopActivity(topActivity: Activity, alreadyFinished: Boolean) {
      if (alreadyFinished) {
        ImpactWelcomeActivity.start(topActivity, true)
      }
    }

    override fun isTopActivity(topActivity: Activity): Boolean {
      // Exact class equality, so a subclass of the main activity does not count as the top
      // activity.
      return topActivity.javaClass == NavigationHub.getInstance().mainActivityClass()
    }
  }

  companion object SubscriptionCompanion {
    private fun finishSsoLink(subscription: Gen2WebViewSubscription, context: Context) {
      subscription.startSsoLink(context)
    }

    private fun onSsoLinkReceived(subscription: Gen2WebViewSubscription, webAppParams: WebAppParams?) {
      // A link is loaded on the UI thread; a null result is only logged, so the base subscribe
      // never runs for this attempt.
      if (webAppParams != null) {
        subscription.runOnUiThread { loadSsoLink(subscription, webAppParams) }
      } else {
        subscription.logger().err(".getSSOLinkAndLoad error occurred. URL was not got")
      }
    }

    private fun loadSsoLink(subscription: Gen2WebViewSubscription, webAppParams: WebAppParams) {
      // The SSO URL replaces initData's URL before the base subscribe runs; with null initData the
      // URL is dropped, but the base subscribe still runs.
      subscription.initData?.also { it.url = webAppParams.url }
      subscription.superOnSubscribeImpl()
    }

    private fun openRootContainer(activity: Activity) {
      // Web-driven activities close through finishWebAppActivity and others through finish; then
      // the root container starts with the main fragment class name and the open_in_root flag.
      if (activity is WebDrivenFragmentActivity<*>) {
        activity.finishWebAppActivity()
      } else {
        activity.finish()
      }
      activity.startActivity(Intent(activity, RootContainerActivity::class.java).apply {
        putExtra("atws.root.fragment", NavigationHub.getInstance().getMainActivityFragmentClassName())
        putExtra("open_in_root", true)
      })
    }

    private fun openSignUpActivity(subscription: Gen2WebViewSubscription) {
      (subscription.activity() as BaseActivity<*>?)?.apply {
        // Collapses the back stack to the main activity class, and TopActivityCallback opens the
        // welcome screen if that activity has already finished.
        ActivityCollapser.getInstance().collapseToWithCallback(this, NavigationHub.getInstance().mainActivityClass(), TopActivityCallback())
      }
    }
  }
}
