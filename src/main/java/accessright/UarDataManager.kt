/*
 * Holds the user's access rights and filters link lists by them. init loads any stored rights,
 * then requests fresh ones and starts a two-second timer. The first of success, failure or timeout
 * sets responseReceived and drains pendingCallbacks, so later outcomes of the same round are
 * ignored. runWhenReady and requestLinks queue work until then, and afterwards callers get data
 * straight away. hasAccessRight and hasAccountManagementPermission treat missing data as full
 * access, while filterLinks treats it as no access.
 */
package accessright

import android.content.Context

import atws.shared.persistent.UserPersistentStorage
import atws.shared.uar.UserAccessRight
import atws.shared.web.ImpactRemoteAPI

import control.ConnectionController
import control.LinksCache

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import links.LinkType
import links.LinksDescriptor

import app.links.LinkItem
import app.links.LinksCallback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import text.StringUtils

import utils.Logger2
import utils.ResultCallback
import utils.UrlParams

object UarDataManager {
    /** The manager itself, under the name the menu code uses. */
    @JvmField
    val instance: UarDataManager = this

    /** The same, under the name Kotlin callers of the Java form use (a getter, no second field). */
    val INSTANCE: UarDataManager get() = this

    /**
     * Each field after json is derived from the one before it through default arguments, so
     * UarData(json) parses the whole chain. A null json gives success false and no rights, and
     * malformed json makes the JSONObject constructor throw JSONException.
     */
    class UarData(
        val json: String?,
        val root: JSONObject? = json?.let { JSONObject(it) },
        val success: Boolean = root?.optBoolean("success") ?: false,
        val payload: JSONObject? = root?.optJSONObject("payload"),
        val user: JSONObject? = payload?.optJSONObject("user"),
        array: JSONArray? = user?.optJSONArray("userHasAccessRights"),
        val userAccessRights: List<UserAccessRight> = parseAccessRights(array)
    )

    /**
     * Last parsed rights, either restored from storage in init or taken from the latest response;
     * null means nothing is known yet.
     */
    var data: UarData? = null
        private set
    /**
     * Marks that the current round has completed, and doubles as the lock that orders the check in
     * runWhenReady against the completion in onUarFailure and onUarSuccess.
     */
    private val responseReceived = AtomicBoolean(false)
    /**
     * Callers queued by runWhenReady before completion; they are drained and cleared once per
     * round.
     */
    private val pendingCallbacks = CopyOnWriteArrayList<ResultCallback<Any?>>()

    /**
     * Returns true when no data is loaded, so checks pass until rights are known; otherwise it
     * returns true only if the parsed list holds the right.
     */
    fun hasAccessRight(userAccessRight: UserAccessRight): Boolean {
        val uarData = data
        return uarData == null || uarData.userAccessRights.contains(userAccessRight)
    }

    /**
     * Queued callbacks are dropped without being called, and later callers queue until init or
     * storeResponse completes a new round.
     */
    fun reset() = synchronized(responseReceived) {
        responseReceived.set(false)
        pendingCallbacks.clear()
        data = null
    }

    /**
     * Reads cached links without a request. The list is filtered only when it is non-empty, its
     * first item has a blank key and that item's subType is UAR-restricted; otherwise the cached
     * list, or null, is returned as is. With data still null the filtered result is empty.
     */
    fun getLinks(linkType: String): List<LinkItem>? {
        return LinksCache.getInstance().links[linkType].let {
            if (!it.isNullOrEmpty()) {
                val link = it.first()
                if (link.isBlankKey) {
                    if (isLinkUarRestricted(link.subType)) return@let filterLinks(it, data)
                }
            }
            it
        }
    }

    /**
     * Restricted link types wait for the round to finish before fetching, so filtering uses the
     * final data; other types go straight to LinksCache with the caller's callback.
     */
    fun requestLinks(linkType: String, linkProcessor: LinksCallback) {
        if (UarDataManager.isLinkUarRestricted(linkType)) {
            runWhenReady(object : ResultCallback<Any?> {
                fun fetchLinks(uarData: UarData?) {
                    LinksCache.getInstance().requestLinks(linkType, true, object : LinksCallback {
                        override fun onError(error: String) = linkProcessor.onError(error)
                        override fun deliver(links: MutableMap<String, List<LinkItem>>) {
                            val linkList = links[linkType]
                            // The filtered list replaces the entry in the same map handed to
                            // linkProcessor; lists for which Logger2.isNotEmpty is false are
                            // passed unchanged.
                            if (Logger2.isNotEmpty(linkList)) links[linkType] = filterLinks(linkList, uarData)
                            linkProcessor.deliver(links)
                        }
                    })
                }

                // On failure a log line is written and linkProcessor gets the error.
                override fun onError(error: String) {
                    Logger2.info("UARDataManager: failed to getOrRequestLinks. Reason: $error")
                    linkProcessor.onError(error)
                }

                override fun onResult(uarData: Any?) {
                    // A null here means no rights were available, and filterLinks will then return
                    // an empty list.
                    val lbuar = uarData as UarData?
                    fetchLinks(lbuar)
                }
            })

        } else LinksCache.getInstance().requestLinks(linkType, linkProcessor)
    }


    // Delivers data when it is ready
    fun runWhenReady(callback: ResultCallback<Any?>) {
        // Check and enqueue share the lock, so a caller cannot be added after the drain has run
        // and then never be called.
        synchronized(responseReceived) {
            if (!responseReceived.get()) {
                pendingCallbacks.add(callback)
                return
            }
        }
        // Called outside the lock with whatever data holds at this moment.
        callback.onResult(data)
    }

    /**
     * Does nothing unless the subscription manager is enabled and isDebugBuild is true. Stored
     * rights become data first, so a failed or late request can fall back to them.
     */
    fun init(context: Context) {
        if (ConnectionController.getInstance().subscriptionManager.isEnabled() && ConnectionController.isDebugBuild()) {
            val uarJson = UserPersistentStorage.instance()?.userAccessRightsData()
            if (StringUtils.isNotEmpty(uarJson)) data = UarData(uarJson)
            if (StringUtils.isNotEmpty(UrlParams.getToken())) {
                // Reopens the round, so callers queue until the response, an error or the timeout.
                responseReceived.set(false)
                scheduleTimeout() // Complete UAR after 2 seconds, at worst, wait for service response
                ImpactRemoteAPI.loadUserAccessRights(context, object: ResultCallback<Any?> {
                    fun handleResponse(uarResponseJson: String?) {
                        try {
                            // storeResponse parses before it touches any state, so malformed JSON
                            // lands in the catch with data and the callbacks untouched.
                            storeResponse(uarResponseJson)
                            if (ConnectionController.isExtLogEnabled()) Logger2.debug("Received UAR JSON: $uarResponseJson", true)
                        } catch (je: JSONException) {
                            onUarFailure("Service response ($uarResponseJson) processing error: ${je.message}")
                        }
                    }

                    override fun onError(error: String) = onUarFailure("UARDataManager: failed to get UAR data from the API. Reason: $error")
                    override fun onResult(uarResponse: Any?) = handleResponse(uarResponse as String?)
                },)
            } else onUarFailure("UARDataManager: no token, UAR data not requested.")
        }
    }

    /**
     * Uses the same two conditions as init, plus the type being known to LinkType and marked
     * UAR-applicable; an unknown type is never restricted.
     */
    fun isLinkUarRestricted(linkType: String): Boolean {
        return ConnectionController.getInstance().subscriptionManager.isEnabled() &&
                ConnectionController.isDebugBuild() &&
                isLinkTypeUarApplicable(linkType)
    }

    private fun isLinkTypeUarApplicable(linkType: String): Boolean {
        return LinkType.getByLinkType(linkType)?.isUarApplicable == true
    }

    /**
     * Entries whose rightCode has no matching UserAccessRight are skipped, and a repeated code is
     * added each time. getJSONObject throws JSONException when an element is not an object.
     */
    private fun parseAccessRights(array: JSONArray?): List<UserAccessRight> {
        val userAccessRights = mutableListOf<UserAccessRight>()
        if (array != null) {
            val length = array.length()
            if (length > 0) {
                for (i in 0 until length) {
                    array.getJSONObject(i).optString("rightCode").let { arKey ->
                        UserAccessRight.getByKey(arKey)?.let {
                            userAccessRights.add(it)
                        }
                    }
                }
            }
        }
        return userAccessRights
    }

    private fun onUarFailure(message: String) {
        // compareAndSet lets only the first completion of a round through, so a timer firing after
        // a success does nothing.
        if (synchronized(responseReceived) { responseReceived.compareAndSet(false, true) }) {

            // With stored rights, waiting callers receive them as a normal result; without them,
            // they receive the message as an error.
            if (data != null) {
                pendingCallbacks.forEach {
                    it.onResult(data)
                }
                pendingCallbacks.clear()
                Logger2.info("UARDataManager: requesting UAR failed. Using stored UAR Response.")
                Logger2.info(message)
            } else {
                Logger2.info("UARDataManager: requesting UAR failed. No stored UAR response. Proceeding with fail.")
                pendingCallbacks.forEach {
                    it.onError(message)
                }
                pendingCallbacks.clear()
            }
        }
    }

    private fun onUarSuccess(uarData: UarData) {
        if (synchronized(responseReceived) { responseReceived.compareAndSet(false, true) }) {
            pendingCallbacks.forEach {
                it.onResult(uarData)
            }
            pendingCallbacks.clear()
        }
    }

    private fun filterLinks(links: List<LinkItem>?, uarData: UarData?): List<LinkItem> {
        // Returns an empty result when rights are unknown, the response was unsuccessful or it
        // granted nothing, so restricted lists show no links in those cases.
        if (links == null || uarData == null || !uarData.success || uarData.userAccessRights.isEmpty()) return mutableListOf()

        // A link is kept only if its label maps to a LinksDescriptor that needs no right or needs
        // one the user holds. For example, labels A (no uar), B (uar held) and C (no descriptor)
        // yield A and B.
        return links.mapNotNull { link ->
            LinksDescriptor.getByLinkKey(link.label)?.takeIf {
                it.uar() == null || uarData.userAccessRights.contains(it.uar())
            }?.let { link }
        }.toMutableList()
    }

    /**
     * Creates a new Timer per call. The task cancels it when it fires, which ends its thread, then
     * completes the round as a failure if nothing has completed it yet.
     */
    private fun scheduleTimeout() = Timer().let { timer -> timer.schedule(object: TimerTask(){
        // Sanity check - complete all pending callbacks after 2s, if still not done.
        override fun run() {
            timer.cancel()
            onUarFailure("User Access Rights request timed out.")
        }
    }, 2000) }

    /**
     * Persists the raw JSON so the next init can start from it.
     */
    private fun saveData(data: UarData) {
        UserPersistentStorage.instance()?.setUserAccessRightsData(data.json)
    }

    /**
     * data is set before waiting callers are released, so any runWhenReady after completion sees
     * the new rights.
     */
    fun storeResponse(uarResponse: String?) {
        val uarData = UarData(uarResponse)
        data = uarData
        onUarSuccess(uarData)
        saveData(uarData)
    }

    /**
     * Like hasAccessRight, missing data counts as permission; otherwise it returns true if any
     * held right is in ACCOUNT_MANAGEMENT_PERMISSIONS.
     */
    fun hasAccountManagementPermission(): Boolean {
        val uarData = data
        return uarData == null || uarData.userAccessRights.any {
            UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.contains(it)
        }
    }
}
