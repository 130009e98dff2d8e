/*
 * Fragment hosting the ads manager REST web app in a web view, with a subscription of type
 * AdsManagerRestWebApp created for each key. Its web-driven processor is seeded with the current
 * user name. The fragment supports privacy mode, reports the SSO REST API web app type, keeps its
 * instance across activity recreation and hides the web view's scroll bars.
 */
package atws.activity.melneno.restapiwebapp.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebAppParams

import adsmanager.AdsManagerRestWebApp

import melneno.WebAppType

class AdsFragment : RestWebAppFragment<AdsManagerRestWebApp>() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) = AdsManagerRestWebApp(key, params)

    override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor {
        val pair = WebDrivenSubscription.getUserName()
        // The user name pair becomes a one-entry map from its first element to its second.
        return Gen2BaseWebAppProcessor.create(this, mapOf(pair.first to pair.second), null)
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_section
    }

    override fun privacyModeSupport() = true

    override fun loggerName(): String {
        return "AdsFragment"
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // Keeps this fragment instance, with its subscription and web view state, alive when the
        // activity is recreated, for example on rotation.
        retainInstance = true
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return super.onCreateViewGuarded(inflater, group, bundle).apply {
            // If webView() returns null the scroll bar settings are skipped, but the inflated view
            // is still returned.
            webView()?.apply {
                isHorizontalScrollBarEnabled = false;
                isVerticalScrollBarEnabled = false;
            }
        }
    }

    override fun webappType() = WebAppType.RestApi_SSO
}
