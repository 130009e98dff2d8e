/*
 * Loads a list's header data and instruments once and keeps them across fragment reattachment.
 * loadList takes the list id from the last path segment of the fragment's relative-URL argument
 * and fetches it through ImpactRemoteAPI. On success it parses the JSON into a model, then on the
 * UI thread turns each instrument into a record and hands the title and records to the fragment.
 * onAttachFragment replays cached data to a newly attached fragment, and clearData drops the cache
 * so that the next load fetches again.
 */
package valrelio

import android.app.Activity
import atws.activity.base.ActivityHost
import atws.impact.list.ValreLioFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.ImpactRemoteAPI
import control.ConnectionController
import control.Record
import app.contracts.ConidExchange
import org.json.JSONObject
import utils.ResultCallback

class ValreLioSubscription(key: SubscriptionKey) : BaseSubscription(key) {

    /**
     * Stays null until a load succeeds. A non-null value is what onAttachFragment replays.
     */
    private var companies: ArrayList<Record>? = null
    private var model: ValreLioDataModel? = null

    override fun onActivityDetached(activity: Activity) {
    }

    override fun onActivityAttached(activity: Activity) {
    }

    fun getImpactFragment(): ValreLioFragment? {
        // Returns null when no fragment is attached.
        return super.fragment as ValreLioFragment?
    }

    override fun onAttachFragment(fragment: ActivityHost) {
        super.onAttachFragment(fragment)
        // The companies are replayed before the title.
        companies?.let {
            getImpactFragment()?.companiesReceived(it)
        }
        model?.let {
            getImpactFragment()?.updateTitle(it)
        }
    }

    override fun onStartLoad() {
        loadList()
    }

    fun loadList() {
        // While a model is cached, this method does nothing until clearData resets it.
        if (model == null) {
            val fragment = getImpactFragment()
            val activity = activity()
            if (fragment == null) {
                logger().err(".loadList fragment is null")
                return
            }
            if (activity == null) {
                logger().err(".loadList activity is null")
                return
            }
            val url = fragment.requireArguments().getString("atws.impact.web.relativeurl")!!
            // For example, "lists/popular/42" gives the id "42".
            val id = url.split("/").last()
            ImpactRemoteAPI.loadPopularItems(
                activity,
                id,
                object : ResultCallback<JSONObject> {
                    override fun onFailure(reason: String) {
                        // The model stays null on failure, so a later loadList retries the
                        // request.
                        getImpactFragment()?.companiesError()
                    }

                    override fun onSuccess(result: JSONObject?) {
                        // Any missing key makes org.json throw, so the model is never assigned.
                        val resultJSONObject = result!!
                        val instrumentsArray = resultJSONObject.getJSONArray("instruments")
                        val instruments = mutableListOf<ValreLioDataModel.ValreLioInstrument>()
                        repeat(instrumentsArray.length()) { index ->
                            val jsonObject = instrumentsArray.getJSONObject(index)
                            val conid = jsonObject.getInt("conid")
                            val companyName = jsonObject.getString("company_name")
                            val symbol = jsonObject.getString("symbol")
                            instruments.add(ValreLioDataModel.ValreLioInstrument(conid, companyName, symbol))
                        }
                        val idField = resultJSONObject.getString("id")
                        val nameField = resultJSONObject.getString("name")
                        val descriptionField = resultJSONObject.getString("description")
                        val sourceField = resultJSONObject.getString("source")
                        val imageField = resultJSONObject.getString("image")
                        // The model is set on the callback thread before the UI work is posted.
                        model = ValreLioDataModel(idField, nameField, descriptionField, sourceField, imageField, instruments)
                        BaseTwsPlatform.runOnUiThread {
                            val loadedCompanies = arrayListOf<Record>()
                            // companies points to the list before it is filled, so the fragment
                            // receives the filled instance.
                            companies = loadedCompanies
                            val dataModel = model
                            if (dataModel != null) {
                                val impactModel = dataModel
                                val fragment = getImpactFragment()
                                fragment?.updateTitle(impactModel)
                                impactModel.instruments.forEach {
                                    // Each record uses the instrument's conid on SMART and takes
                                    // its symbol and company name from the JSON.
                                    val record = ConnectionController.getInstance().createRecord(ConidExchange(it.conid, "SMART"))
                                    record.symbol(it.symbol)
                                    record.companyName(it.companyName)
                                    loadedCompanies.add(record)
                                }
                            }

                            // If no fragment is attached at this point, onAttachFragment delivers
                            // the list later.
                            getImpactFragment()?.companiesReceived(companies!!)
                        }
                    }
                })
        }
    }

    fun clearData() {
        // Clearing the model re-enables fetching in loadList.
        model = null
        companies = null
    }
}
