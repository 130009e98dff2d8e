/*
 * A REST web-app subscription for impact promos that loads the IMPACT_LENS web app with a locale
 * string and a URL extended by the promo type's path. It also dismisses the bottom sheet that
 * hosts the web app. Arriving URL data raises a flag, and the next shown callback clears it and
 * dismisses the parent sheet once. A "close_promo" message dismisses the sheet directly only while
 * no dismissal is pending. setPromoType has to be called before the URL is prepared, because
 * m_type is lateinit.
 */
package impact.webapp

import androidx.core.util.component1
import androidx.core.util.component2
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppLoader
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LanguageManager
import atws.shared.web.WebAppParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import text.StringUtils
import melneno.RestWebAppType

class ImpactPromoSubscription(key: BaseSubscription.SubscriptionKey, params: WebAppParams?) :
    RestWebAppSubscription(
        key,
        params
    ) {

    /**
     * Read in prepareInitData; reading it before setPromoType throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_type: ImpactPromoWebAppType

    // Set when URL data arrives; the parent bottom sheet is dismissed once the web app is shown
    private var m_dismissOnShow = AtomicBoolean(false)

    /**
     * Chains onto the parent's callbacks, so the shown event also runs the pending dismissal.
     */
    override fun createCallbacks(): WebDrivenSubscription.Callbacks =
        super.createCallbacks().onShown { dismissIfPending() }

    override fun onUrlData(urlData: JSONObject) {
        // The flag is raised before the parent handles the data.
        m_dismissOnShow.set(true)
        super.onUrlData(urlData)
    }

    override fun createUrlLogic(): RestWebAppUrlLogic = PromoUrlLogic(this)

    /**
     * An inner class so it can read m_type; a null callback fails the !! at construction.
     */
    private inner class PromoUrlLogic constructor(callback: RestWebAppUrlLogic.UrlLogicCallback?) : RestWebAppLoader(
        callback!!,
        RestWebAppType.IMPACT_LENS
    ) {
        // Builds the locale from the language, adding a comma and the country only when they
        // differ, e.g. ("en","US") gives "en,US" and ("de","de") gives "de".
        override fun locale(): String =
            LanguageManager.getLocalePair().let { (language, country) ->
                var locale = language

                if (!StringUtils.equals(country, language)) {
                    locale += ",$country"
                }
                locale
            }

        override fun prepareInitData(initData: WebAppParams): WebAppParams {
            val paras: WebAppParams = super.prepareInitData(initData)
            // The parent preparation must supply a URL; a null one fails the !!.
            val baseUrl = paras.url()!!

            // Append the promo type's path unless the URL already has it
            if (!baseUrl.contains(m_type.urlPath)) {
                // The contains check keeps the path from being appended twice when the same params
                // are prepared again.
                paras.url(baseUrl + m_type.urlPath)
            }
            return paras
        }
    }

    private fun dismissIfPending() {
        // getAndSet clears the flag atomically, so only the first shown event after URL data
        // dismisses the sheet.
        if (m_dismissOnShow.getAndSet(false)) {
            dismissParentBottomSheet()
        }
    }

    /**
     * Does nothing when there is no fragment or when its parent is not a
     * BottomSheetDialogFragment.
     */
    private fun dismissParentBottomSheet() {
        (fragment()?.fragment?.parentFragment as? BottomSheetDialogFragment)?.dismiss()
    }

    fun setPromoType(type: ImpactPromoWebAppType) {
        m_type = type
    }

    @Throws(JSONException::class)
    override fun handleMessage(rawMessage: JSONObject, action: String?): String? =
        if ("close_promo" == action) {
            // While a dismissal is pending, the shown callback will dismiss the sheet, so it is
            // not dismissed here.
            if (!m_dismissOnShow.get()) {
                dismissParentBottomSheet()
            }
            // The close message gets no reply.
            null
        } else super.handleMessage(rawMessage, action)

    companion object
}
