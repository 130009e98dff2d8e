/*
 * Fetches the scanner filter definitions for one scanner type from the server and passes them,
 * with the user's selected option ids, to ScannerFiltersFragment. onSubscribe sends a link request
 * with a FiltersCallback; its result is handed to the UI thread, where applyFilters stores the
 * filters and failure flag and pushes them to an attached fragment, and onFragmentAttached pushes
 * the same state when a fragment arrives later. The selection is taken from the fragment on
 * detach, and when none is held it is read from persistent storage as option JSON strings joined
 * by a delimiter. Option and Filter2 are the parcelable models built from that JSON.
 */
package atws.impact.search.scanner

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import atws.activity.base.ActivityHost
import atws.activity.base.BaseActivity
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.persistent.UserPersistentStorage
import control.ConnectionController
import hooks.SubscriptionHooks
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import requests.FiltersRequest

/**
 * m_scannerType supplies the request's filtersFixId and the displayName used as the storage key
 * for persisted options.
 */
class ScannerFiltersSubscription(key: SubscriptionKey, val m_scannerType: ScannerType) : BaseSubscription(key) {
    /**
     * Null until a response arrives, and set back to null after a failure.
     */
    private var filters: Array<Filter2>? = null
    private var failed = false
    private var subscriptionId: String? = null
    private var selectedOptionIds: List<String>? = null

    init {
        SubscriptionHooks.onSubscriptionCreated(this)
    }

    override fun onAttachActivity(activity: Activity?) {
        onActivityAttach(activity as BaseActivity<*>?)
    }

    override fun onDetach(activity: Activity?) {
        onActivityDetach(activity as BaseActivity<*>?)
    }

    open fun onActivityAttach(activity: BaseActivity<*>?) {}

    open fun onActivityDetach(activity: BaseActivity<*>?) {}

    override fun onFragmentAttached(fragmentProxy: ActivityHost) {
        super.onFragmentAttached(fragmentProxy)
        // Restoring before the push lets the fragment receive persisted choices when no selection
        // is held in memory.
        restoreSelectedOptionIds()
        (fragmentProxy.fragment as ScannerFiltersFragment).setFilters(filters, selectedOptionIds, failed)
    }

    override fun onFragmentDetached(fragmentProxy: ActivityHost) {
        // The selection is captured before the base detach so that a later attach hands it back to
        // the fragment.
        selectedOptionIds = (fragmentProxy.fragment as ScannerFiltersFragment).getSelectedOptionIds()
        super.onFragmentDetached(fragmentProxy)
    }

    private fun onFiltersReceived(filters: Array<Filter2>) {
        failed = false
        applyFilters(filters)
    }

    private fun onFiltersFailure(reason: String?) {
        logger().err("onFiltersReceivedFailure(reason = $reason)")
        // The failed flag goes to the fragment with null filters, so it can tell a failure apart
        // from a response not yet received.
        failed = true
        applyFilters(null)
    }

    private fun applyFilters(filters: Array<Filter2>?) {
        this.filters = filters
        restoreSelectedOptionIds()
        // Only pushed when a fragment is attached; otherwise onFragmentAttached delivers the state
        // later.
        fragment?.let {
            (it.fragment as ScannerFiltersFragment).setFilters(this.filters, selectedOptionIds, failed)
        }
    }

    private fun restoreSelectedOptionIds() {
        // Storage is read only when no selection is held, so an in-memory selection takes
        // precedence.
        if (selectedOptionIds.isNullOrEmpty()) {
            val result = mutableListOf<String>()
            // Each non-empty piece between delimiters is parsed as Option JSON and only its id is
            // kept; a piece that fails to parse throws JSONException out of this method.
            UserPersistentStorage.getInstance()?.scannerOptions(m_scannerType.displayName)
                ?.split(PERSISTENCE_OPTIONS_DELIMITER)
                ?.forEach {
                    if (it.isNotEmpty()) result.add(Option(JSONObject(it)).id)
                }
            // An empty result is stored as null, so the next call reads storage again.
            selectedOptionIds = if (result.isEmpty()) null else result
        }
    }

    class Option : Parcelable {
        val id: String
        val name: String
        val fullName: String

        constructor(jsonData: JSONObject) {
            id = jsonData.getString("id")
            name = jsonData.getString("name")
            // A missing full_name falls back to name.
            fullName = jsonData.optString("full_name", name)
        }

        private constructor(parcel: Parcel) {
            // Fields are read in the same order writeToParcel writes them: id, name, fullName.
            id = parcel.readString()!!
            name = parcel.readString()!!
            fullName = parcel.readString()!!
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("full_name", fullName)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(id)
            writeString(name)
            writeString(fullName)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Option> {
                override fun createFromParcel(parcel: Parcel): Option = Option(parcel)
                override fun newArray(size: Int): Array<Option?> = arrayOfNulls(size)
            }
        }
    }

    class Filter2 : Parcelable {
        val name: String
        val faqTag: String?
        val isMultiple: Boolean
        val options: Array<Option>

        @Suppress("UNCHECKED_CAST")
        constructor(jsonData: JSONObject) {
            name = jsonData.getString("name")
            // optString returns an empty string for a missing key, which is turned into null.
            faqTag = jsonData.optString("faq_tag").takeIf { !it.isNullOrEmpty() }
            // A missing multiple flag reads as false, making the filter single-selection.
            isMultiple = jsonData.optBoolean("multiple")
            val optionsJson = jsonData.getJSONArray("options")
            var trimmed = false
            val parsedOptions = Array(optionsJson.length()) { index ->
                try {
                    // An option missing id or name throws JSONException here and leaves a null
                    // slot.
                    Option(optionsJson.getJSONObject(index))
                } catch (e: JSONException) {
                    trimmed = true
                    null
                }
            }
            // Options that failed to parse are dropped
            options = if (trimmed) parsedOptions.filterNotNull().toTypedArray() else parsedOptions as Array<Option>
            // If every option failed, say two options with no id, this throws and parseFilters
            // drops the whole filter.
            if (options.isEmpty()) throw JSONException("Filter with empty Option array is invalid.")
        }

        private constructor(parcel: Parcel) {
            name = parcel.readString()!!
            faqTag = parcel.readString()
            // The boolean travels as an int, 1 for true and 0 for false, matching writeToParcel.
            isMultiple = parcel.readInt() != 0
            options = parcel.createTypedArray(Option.CREATOR)!!
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
            writeString(name)
            writeString(faqTag)
            writeInt(if (isMultiple) 1 else 0)
            // Written after name, faqTag and the flag, in the order the private constructor reads
            // them back.
            writeTypedArray(options, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Filter2> {
                override fun createFromParcel(parcel: Parcel): Filter2 = Filter2(parcel)
                override fun newArray(size: Int): Array<Filter2?> = arrayOfNulls(size)
            }
        }
    }

    inner class FiltersCallback : FiltersRequest.FilterListener {
        override fun onSuccess(filterJsonArray: JSONArray) {
            // Parsing runs on the thread that calls onSuccess; only the delivery moves to the UI
            // thread.
            val filters = parseFilters(filterJsonArray)
            runOnUiThread { onFiltersReceived(filters) }
        }

        override fun onFailure(reason: String?) {
            runOnUiThread { onFiltersFailure(reason) }
        }

        @Suppress("UNCHECKED_CAST")
        fun parseFilters(array: JSONArray): Array<Filter2> {
            var trimmed = false
            // Each filter is parsed on its own, so one bad entry is logged and dropped without
            // losing the others.
            val parsedFilters = Array(array.length()) { index ->
                try {
                    Filter2(array.getJSONObject(index))
                } catch (e: JSONException) {
                    logger().err("parseFilters(...) - Parsing a Filter instance is failed and dropped.", e)
                    trimmed = true
                    null
                }
            }
            return if (trimmed) parsedFilters.filterNotNull().toTypedArray() else parsedFilters as Array<Filter2>
        }
    }

    override fun onSubscribe() {
        // The returned id is kept so onUnsubscribe can address this request.
        subscriptionId = ConnectionController.getInstance().sendLinkRequest(m_scannerType.filtersFixId, FiltersCallback())
    }

    override fun onUnsubscribe() {
        // The id is cleared after sendFyi, so a second unsubscribe sends nothing.
        subscriptionId?.let {
            ConnectionController.getInstance().sendFyi(it)
            subscriptionId = null
        }
    }

    companion object {
        /**
         * Separates the option JSON strings stored for one scanner type.
         */
        @Suppress("SpellCheckingInspection")
        private const val PERSISTENCE_OPTIONS_DELIMITER = "\uFFFC"
    }
}
