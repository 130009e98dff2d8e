/*
 * Hosts a Gen2WebViewFragment as a child fragment and swaps in a new one each time
 * updateDataHolder receives web app params. Activity results go to the current child. On resume, a
 * companion flag shared by every instance makes the container reset the subscription's SSO
 * authentication; prepare clears that flag and markSessionDropped sets it.
 */
package atws.activity.melneno.restapiwebapp.am

import android.content.Intent
import android.os.Bundle
import atws.activity.base.BaseFragment
import atws.shared.web.WebAppParams
import app.sso.SsoAuthBaseFragment
import java.util.concurrent.atomic.AtomicBoolean

abstract class Gen2WebViewFragmentContainer<T : SsoAuthBaseFragment> : BaseFragment<T>() {

  /**
   * Null until updateDataHolder runs, so activity results that arrive before the first load are
   * dropped.
   */
  private var fragment: Gen2WebViewFragment? = null

  open fun createFragment(args: Bundle): Gen2WebViewFragment {
    return Gen2WebViewFragment().apply {
      arguments = args
    }
  }

  abstract fun getFragmentContainerId(): Int

  abstract fun getFragmentTag(): String


  open fun onWebAppLoaded() {}
  open fun onRwAccessRequired() {}

  public override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
    fragment?.onActivityResultGuarded(requestCode, resultCode, data)
  }

  override fun onCreateGuarded(bundle: Bundle?) {
    // Keeps this instance across configuration changes, so the child reference survives them.
    retainInstance = true
    getOrCreateSubscription()
  }

  public override fun onDestroyGuarded() {
    super.onDestroyGuarded()
    (getSubscription() as SsoAuthBaseFragment?)?.markRefreshPending()
  }

  override fun onResumeGuarded() {
    super.onResumeGuarded()
    if (sessionDropped.get()) {
      (getSubscription() as SsoAuthBaseFragment?)?.apply {
        // The flag is cleared only when a restart actually happens, so a resume with no auth task
        // leaves it set for a later resume.
        if (!hasNoAuthTask()) {
          restartSso()
          sessionDropped.set(false)
        }
      }
    }
  }

  fun restartSso() {
    (getSubscription() as SsoAuthBaseFragment?)?.resetAuth()
  }

  fun updateDataHolder(dataHolder: WebAppParams) {
    runOnUiThread {
      onWebAppLoaded()
      (arguments ?: Bundle()).apply {
        putParcelable("atws.activity.webapp.url.data", dataHolder)
      }.let {
        fragment = createFragment(it)
      }
      // Replace removes any earlier child in the container, so only the newest fragment is shown.
      childFragmentManager.beginTransaction().replace(
        getFragmentContainerId(), fragment!!, getFragmentTag()
      ).commit()
    }
  }

  companion object {

    fun markSessionDropped() {
      sessionDropped.set(true)
    }

    // A new web view screen signs on afresh, so a drop seen before it does not restart its SSO.
    fun prepare() {
      sessionDropped.set(false)
    }

    // Set when the session drops; SSO is restarted on the next resume.
    private val sessionDropped = AtomicBoolean(false)
  }
}
