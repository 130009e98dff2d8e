/*
 * Decides what happens when the user asks for options trading permissions. If the promo feature is
 * off, the fallback is posted to the UI thread. Otherwise a single account is queried directly.
 * For several accounts, the Impact build shows an account chooser that starts the query, and other
 * builds show a tooltip whose dismissal runs the fallback. The capability response and a stored
 * feature flag then choose between the capability-request and pending callbacks. A flag on one
 * shared instance skips new queries while one is outstanding. Separate helpers show the promo and
 * ad bottom sheets, each at most once per fragment manager tag.
 */
package app.contractdetails.sheet

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import account.Account
import account.AllocationDataHolder
import atws.activity.base.FragmentLogic
import atws.impact.contractdetails3.ContractDetailsFragment
import atws.impact.options.OptionsTradingPermissionAdBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoBottomSheetDialogFragment
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.account.AccountSelectionListener
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.ui.component.ViewTooltip
import atws.shared.web.ImpactRemoteAPI
import control.AllowedFeatures
import text.StringUtils
import utils.FeatureDef
import utils.Logger
import utils.ResultCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances only carry the in-flight flag; all behaviour sits in the companion object, which works
 * on its own single private instance.
 */
class OptionsUserCapabilitiesHelper {
    // Guards against overlapping capability requests
    private val inFlight = AtomicBoolean(false)

    /**
     * Holds the three possible outcomes; most paths post one of them with runOnUiThread, but the
     * tooltip dismissal path calls fallback.run() directly from the listener.
     */
    data class Callbacks(
        val capabilityRequestCallback: Runnable,
        val pendingCallback: Runnable,
        val fallback: Runnable
    )

    companion object {
        // Its stored value is read in applyCapabilitiesResult with default false; when true, the
        // pending callback is chosen whatever the server returned.
        private val pendingTitle: FeatureDef = FeatureDef.Titled("Pending Options Trading Permissions")

        private val logger = Logger("OptionsUserCapabilitiesHelper->")

        // The one object whose inFlight flag every static call checks and updates.
        private val instance = OptionsUserCapabilitiesHelper()

        @JvmStatic
        fun pendingPermissionsFeature(): FeatureDef = pendingTitle

        // When the current account is null, only an error is logged and none of the three
        // callbacks runs, so the caller gets no outcome.
        fun requestOptionsTradingPermissions(activity: AppCompatActivity, callbacks: Callbacks) {
            if (AllowedFeatures.isOptionsPermissionsPromoEnabled()) {
                val account = ContractDetailsFragment.control().currentAccount()
                if (account != null) {
                    if (account.isSingleAccount()) {
                        requestPendingPermissions(activity, account.accountCode(), callbacks)
                    } else {
                        showAccountSheet(activity, activity.supportFragmentManager, callbacks)
                    }
                } else {
                    logger.err("requestOptionsTradingPermissions account is null")
                }
            } else {
                activity.runOnUiThread(callbacks.fallback)
            }
        }

        private fun showAccountSheet(activity: Activity, fm: FragmentManager, callbacks: Callbacks) {
            if (AllowedFeatures.isImpactBuild()) {
                val callback = object :  AccountSelectionListener {
                    override fun accountIds(): List<String> {
                        val accounts = AllocationDataHolder.getAllocations(2)
                        val ids = mutableListOf<String>()
                        for (account in accounts) {
                            ids.add(account.accountId())
                        }
                        return ids
                    }

                    // A null selection is ignored, and so is onCancel, so in both cases no
                    // callback runs.
                    override fun onAccountSelected(acc: Account?) {
                        acc?.let {
                            requestPendingPermissions(activity, acc.accountCode(), callbacks)
                        }
                    }

                    override fun onCancel() = Unit
                }
                Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(fm, false, callback)
            } else {
                // Outside the Impact build no chooser is offered: the tooltip is anchored to the
                // first child of the content view, and if that view is missing nothing runs at
                // all.
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                content?.getChildAt(0)?.let {
                    val tooltip = ViewTooltip(it)
                    tooltip.setDuration(2)
                    tooltip.setCancelable(true)
                    tooltip.setOnDismissListener {
                        callbacks.fallback.run()
                    }
                    tooltip.show()
                }
            }
        }

        // Returns without any callback while a query is outstanding; the flag is raised before the
        // remote call and lowered only when that call reports success or failure.
        private fun requestPendingPermissions(activity: Activity, accountId: String, callbacks: Callbacks) {
            if (instance.inFlight.get()) return
            instance.inFlight.compareAndSet(false, true)
            object : ResultCallback<Any?> {
                override fun onSuccess(data: Any?) {
                    // A null response is passed on and counts as having no pending permission, so
                    // with the flag unset the capability-request callback runs.
                    val resultMap = data as JSONObject?
                    try {
                        if (logger.extLogEnabled()) {
                            logger.log("requestUserAccountCapabilities response: $resultMap")
                        }
                        applyCapabilitiesResult(activity, resultMap, callbacks)
                    } catch (e: JSONException) {
                        logger.err("Failed to parse client capabilities response", e)
                        activity.runOnUiThread(callbacks.fallback)
                    } finally {
                        // Lowering the flag in finally releases it whether parsing succeeded or
                        // threw.
                        instance.inFlight.compareAndSet(true, false)
                    }
                }

                override fun onFailure(reason: String) {
                    // Failure also releases the flag, so a later request can go out.
                    activity.runOnUiThread(callbacks.fallback)
                    instance.inFlight.compareAndSet(true, false)
                }
            }.also { resultCallback ->
                ImpactRemoteAPI.loadAccountCapabilities(activity, accountId, resultCallback)
            }
        }

        private fun applyCapabilitiesResult(activity: Activity, resultMap: JSONObject?, callbacks: Callbacks) {
            // Example: flag unset and pendingCapabilities holding an item whose capability matches
            // "OPT" gives false, so pendingCallback runs. Flag unset and an empty array gives
            // true, so capabilityRequestCallback runs. Flag set always gives pendingCallback.
            val showCapabilityRequestDialog = !pendingTitle.getOrDefault(false) && !hasPendingOptionsPermission(resultMap)
            if (showCapabilityRequestDialog) {
                activity.runOnUiThread(callbacks.capabilityRequestCallback)
            } else {
                activity.runOnUiThread(callbacks.pendingCallback)
            }
        }

        private fun hasPendingOptionsPermission(resultMap: JSONObject?): Boolean {
            if (resultMap == null) {
                return false
            }
            // The full path payload.account.pendingCapabilities must exist; each getter throws
            // JSONException otherwise, which onSuccess catches.
            val capabilitiesArray = resultMap.getJSONObject("payload").getJSONObject("account").getJSONArray("pendingCapabilities")
            return hasOptionsCapability(capabilitiesArray)
        }

        private fun hasOptionsCapability(capabilitiesArray: JSONArray): Boolean {
            // Stops at the first item whose capability matches "OPT" under StringUtils.matches; an
            // empty array gives false, and an item without a string capability throws.
            for (i in 0 until capabilitiesArray.length()) {
                val item = capabilitiesArray.getJSONObject(i)
                val capability = item.getString("capability")
                if (StringUtils.matches(capability, "OPT")) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun showPromoDialog(fragmentManager: FragmentManager, type: ImpactPromoWebAppType) {
            if (FragmentLogic.isManagerSafe(fragmentManager)) {
                fragmentManager.executePendingTransactions()
                if (fragmentManager.findFragmentByTag("promo") == null) {
                    val dialog = ImpactPromoBottomSheetDialogFragment.newInstance(type)
                    dialog.show(fragmentManager, "promo")
                }
            } else {
                logger.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog: fragment mgr already destroyed")
            }
        }

        @JvmStatic
        fun showAdDialog(fragmentManager: FragmentManager) {
            if (FragmentLogic.isManagerSafe(fragmentManager)) {
                fragmentManager.executePendingTransactions()
                if (fragmentManager.findFragmentByTag(
                        "OptionsTradingPermissionAdBottomSheetDialogFragment"
                    ) == null
                ) {
                    val dialog = OptionsTradingPermissionAdBottomSheetDialogFragment.newInstance()
                    dialog.show(fragmentManager, "OptionsTradingPermissionAdBottomSheetDialogFragment")
                }
            } else {
                logger.log("OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog: fragment mgr already destroyed")
            }
        }
    }
}
