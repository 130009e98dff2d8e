/*
 * Configures the Explore web app on top of RestWebAppFragment, supplying its layout, REST SSO web
 * app type, subscription, title, toolbar behavior and back-press policy. At the navigation root,
 * back presses go to the container; otherwise they navigate inside the web app. Vertical scrolling
 * of a nested-scrolling web view shrinks or expands the host activity's trade launchpad button. A
 * REFRESH_WEB_APP activity result sends a refresh message to a loaded page. Instances come from
 * Factory.create with the container's arguments.
 */
package atws.impact.explore

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import atws.activity.base.BackPressAction
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.TradeLaunchpadActivity
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.component.NestedScrollingWebView
import atws.shared.util.RequestCodes
import atws.shared.util.WebHtmlUtil
import atws.shared.web.WebAppOption
import atws.shared.web.WebAppParams
import app.resources2.ResourceStrings
import app.impact.explore.ExploreWebAppSubscription
import melneno.WebAppType

class ExploreWebAppFragment : RestWebAppFragment<ExploreWebAppSubscription>() {

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)
    // Keeps this fragment instance across configuration changes instead of recreating it.
    retainInstance = true
  }

  override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

  override fun webappType() = WebAppType.RestApi_SSO_JSI

  /**
   * The title is empty when the URL option flags include highlightNavItem; otherwise it is the
   * localized Explore string.
   */
  override fun getTitle(): String = if (WebAppOption.containsFlag(
      WebAppOption.highlightNavItem,
      WebHtmlUtil.getWebAppUrlData(arguments)?.getOptionFlags()
    )
  ) {
    ""
  } else {
    ResourceStrings.getString(R.string.IMPACT_EXPLORE_)!!
  }

  companion object Factory {
    fun create(arguments: Bundle?): ExploreWebAppFragment {
      val fragment = ExploreWebAppFragment()
      // Uses the container's arguments as given, so getTitle reads the same URL data the container
      // used.
      fragment.setArguments(arguments)
      return fragment
    }
  }

  // Shrinks or expands the trade launchpad button on vertical scroll
  override fun onWebViewInstanceUpdated(webView: WebView) {
    (webView as? NestedScrollingWebView)?.run {
      // This has an effect only when the web view is a NestedScrollingWebView and the host
      // activity is a TradeLaunchpadActivity; otherwise scrolling changes nothing.
      setOnVerticalScrollChangeListener { activity.let { it as? TradeLaunchpadActivity<*> }?.shrinkExpandFab(webView) }
    }
  }

  override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) =
    ExploreWebAppSubscription(
      createSubscriptionKey(), params
    )

  override fun loggerName() = "ExploreWebAppFragment"
  override fun toolbarBehavior() = BaseFragmentActivity.ToolbarBehavior.ALPHA
  override fun backPressActionForLoadedWebApp() = backPressAction
  override fun supportsAccountChange() = true
  override fun privacyModeSupport() = true

  private val backPressAction = object : BackPressAction {
    // if it's root - let container handle the back press action
    override fun passToContainer() = isNavigationRoot()
    // These two answers are always opposite, so a back press is handled either by the container or
    // by the web app, never both.
    override fun navigateBackInWebApp() = !isNavigationRoot()
  }

  override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // The refresh is sent only once the page has loaded, and the result code is not checked.
      // Other request codes go straight to the base handler, which runs for every code after this
      // step.
      RequestCodes.REFRESH_WEB_APP -> if (pageLoaded()) sendToWebApp("""{"action":"refresh"}""")
    }
    super.onActivityResultGuarded(requestCode, resultCode, data)
  }
}
