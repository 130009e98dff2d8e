/*
 * Holds the state behind the impact search screen: an industries list fetched once, a shared list
 * of company records, and the current query with its loading flags. Replies arrive through
 * callbacks, and each reply to a query-bound request is checked against the current query on the
 * UI thread, so a reply for a query that has since changed is dropped. Popular companies come from
 * a filter message parsed by ContractsResponseHandler. Top companies for a query come from a REST
 * request whose URL is first looked up in the links cache and then launched through the SSO
 * manager. Fragment updates are skipped while no fragment is bound, and bindFragment replays
 * stored lists when one attaches.
 */
package atws.impact.search

import android.app.Activity
import android.content.Context
import atws.activity.base.ActivityHost
import atws.activity.base.BaseActivity
import atws.activity.selectcontract.BaseQuoteListContainerFragment
import atws.app.TwsApp
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import control.Record
import control.ConnectionController
import control.LinksCache
import app.links.LinkItem
import app.links.LinksCallback
import messages.FixMessage
import app.contracts.CallbackAdapter
import app.contracts.ConidExchange
import app.contracts.ExpiryTypeFilterV
import org.json.JSONArray
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import text.StringUtils
import utils.BaseUtils
import utils.ResultCallback
import app.webservice.BaseJsonServiceRequest

/**
 * loadIndustries decides whether subscribe fetches industries, and cacheKey selects the
 * recent-search store.
 */
open class ImpactSearchSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val loadIndustries: Boolean,
    private val cacheKey: String?
) : BaseSubscription(key) {
    /**
     * Recent-search store picked by cacheKey in init; loadCachedRecords reads it and then closes
     * it.
     */
    val cache: ImpactRecentSearch

    /**
     * Returns null when no fragment is bound or when the bound one is not a
     * BaseQuoteListContainerFragment, so every update through it is skipped in that case.
     */
    open fun getQuoteFragment(): BaseQuoteListContainerFragment? = super.getFragment() as? BaseQuoteListContainerFragment

    private val industriesKey = "industries"
    private val idKey = "id"
    private val nameKey = "name"
    private val iconKey = "icon"

    private val companiesKey = "companies"
    private val conidKey = "conid"
    private val symbolKey = "symbol"
    private val industryKey = "industry"
    private val companyNameKey = "company_name"
    private val analystRatingKey = "analyst_rating"

    private val noSettingsKey = "no_settings"

    /**
     * Filled only by the subscribe callback and never cleared here, so once it is filled, later
     * subscribe calls skip the fetch.
     */
    private val industries = arrayListOf<IndustriesAdapter.Industry>()
    /**
     * One list serves the popular, recent and top results, so each loader clears or replaces it
     * before filling it.
     */
    private val companies = arrayListOf<Record>()

    /**
     * Set to null by loadPopularCompanies and to the search text by loadTopCompanies; reply
     * callbacks compare against it to spot stale results.
     */
    private var query: String? = null
    private var noSettings = false

    /**
     * When true, loadTopCompanies fetches again even for an unchanged query; only setTopLoading
     * sets it.
     */
    private var topLoading = false
    /**
     * Starts true, so requestTopCompanies does not replay an empty list to a listener before the
     * first load finishes.
     */
    private var loading = true

    init {
        cache = ImpactRecentSearch.forKey(TwsApp.instance().getApplicationContext(), cacheKey)
    }

    override fun subscribe() {
        // If the fetch fails, industries stays empty, so the next subscribe call retries it.
        if (industries.isEmpty() && loadIndustries) {
            ConnectionController.getInstance().callbackRequestRecords(object : CallbackAdapter.Callback {
                override fun onMessage(s: String?) {
                    getQuoteFragment()?.industriesError()
                }

                override fun onData(json: JSONObject?, fix: FixMessage?) {
                    val array = json?.optJSONArray(industriesKey)
                    if (array != null) {
                        val len = array.length()
                        for (i in 0 until len) {
                            val obj = array.optJSONObject(i)
                            if (obj != null) {
                                val id = obj.optString(idKey)
                                val name = obj.optString(nameKey)
                                val icon = obj.optString(iconKey)
                                industries.add(IndustriesAdapter.Industry(id, name, icon))
                            }
                        }
                    }

                    getQuoteFragment()?.industriesReceived(industries, query)
                }
            })
        }
    }

    override fun unsubscribe() {}

    override fun bindFragment(fragment: ActivityHost) {
        super.bindFragment(fragment)

        // The fragment must be a BaseQuoteListContainerFragment, or the cast throws.
        val quoteFragment = (fragment as BaseQuoteListContainerFragment)
        if (industries.isNotEmpty()) {
            quoteFragment.industriesReceived(industries, query)
        }

        // Popular companies are replayed only when there is no query, no usable recent record, and
        // a non-empty company list.
        if (query == null && loadCachedRecords().isEmpty() && this.companies.isNotEmpty()) {
            quoteFragment.popularImpactCompaniesReceived(this.companies, query)
        }
    }

    /**
     * The activity must be a BaseActivity or null, or the cast throws; attachActivity and
     * detachActivity are empty hooks for subclasses.
     */
    override fun bindActivity(activity: Activity?) {
        attachActivity(activity as BaseActivity<*>?)
    }

    open fun attachActivity(activity: BaseActivity<*>?) {
    }

    override fun unbindActivity(activity: Activity?) {
        detachActivity(activity as BaseActivity<*>?)
    }

    open fun detachActivity(activity: BaseActivity<*>?) {
    }

    fun isNoSettings() = noSettings

    fun getQuery(): String? = query

    // Recently searched records from the cache, without the negative ones
    fun loadCachedRecords(): List<Record> {
        var cachedCompanies = cache.getRecentRecords()
        // Maintenance and closing run on every call, after the recent list has been read.
        cache.maintainDb()
        cache.close()
        // Each record is rebuilt by ConnectionController from its stored conidex, and negative
        // records are then filtered out.
        val woNegatives = cachedCompanies.map {
            ConnectionController.getInstance().createRecordForConid(it.conidex)
        }.filter { !it.isNegative }

        return woNegatives
    }

    fun getPopularCompanies(): List<Record> {
        val cachedCompanies = loadCachedRecords()

        // Recent searches replace the list only when there is no query. For example, with a query
        // set and three cached records, companies is returned unchanged.
        if (query == null && cachedCompanies.isNotEmpty()) {
            companies.clear()
            companies.addAll(cachedCompanies)
        }

        return companies
    }

    /**
     * For the same query, fetches the next page and passes companies.size as the page value, so 20
     * loaded records request page 20. For a different query, the current list is handed over only
     * when no load is running; otherwise the listener gets nothing.
     */
    fun requestTopCompanies(context: Context, query: String?, listener: ImpactQuotesPredefinedFragment.PredefinedListener) {
        if (query == this.query) {
            loading = true
            fetchRestApiUrl(context, companies.size, TopCompaniesCallback(query, this, listener))
        } else if (!loading) {
            listener.onCompanies(companies)
        }
    }

    /**
     * Paging callback: parseCompanies appends without clearing, so pages add up in the shared
     * list.
     */
    class TopCompaniesCallback(query: String?,
                               private val subscription: ImpactSearchSubscription,
                               private val listener: ImpactQuotesPredefinedFragment.PredefinedListener
    ) : SearchCallback(query) {
        override fun onError(reason: String) {
            // loading is cleared before the post to the UI thread. On error, the listener still
            // gets the existing list if the query is still current.
            subscription.setLoading(false)
            BaseTwsPlatform.runOnUiThread {
                if (subscription.getQuery() == query) listener.onCompanies(subscription.companies)
            }
        }

        override fun onResult(result: Any?) {
            // The request result must be a String; any other type fails this cast.
            onData(result as String)
        }

        fun onData(data: String) {
            subscription.setLoading(false)
            BaseTwsPlatform.runOnUiThread {
                if (subscription.getQuery() == query) {
                    val json = JSONObject(data)
                    val companiesArray = json.optJSONArray(subscription.companiesKey)
                    if (companiesArray != null) {
                        subscription.parseCompanies(companiesArray)
                    }

                    listener.onCompanies(subscription.companies)
                }
            }
        }
    }

    /**
     * With no query and companies already loaded, the list is replayed. Otherwise the list is
     * cleared, query is reset to null, and a filter message is sent.
     */
    fun loadPopularCompanies() {
        if (query == null && companies.isNotEmpty()) {
            getQuoteFragment()?.popularImpactCompaniesReceived(companies, query)
        } else {
            companies.clear()
            query = null
            val request = ExpiryTypeFilterV.createFilter()
            val responseHandler = ContractsResponseHandler(object : ContractsResponseHandler.InstrumentsListener {
                override fun onError(msg: String?) {
                    setLoading(false)
                    BaseTwsPlatform.runOnUiThread {
                        getQuoteFragment()?.popularImpactCompaniesError(getQuery())
                    }
                }

                override fun onInstrumentsReceived(instruments: ArrayList<MostActiveOptionsSubscription.ContractSearchItem>) {
                    // Each contract becomes a record built from its conidEx, with symbol,
                    // description and security type copied into its contract details. The whole
                    // list is rebuilt on the UI thread.
                    BaseTwsPlatform.runOnUiThread {
                        companies.clear()
                        for (instrument in instruments) {
                            val record = ConnectionController.getInstance().createRecord(ConidExchange(instrument.conidEx))
                            val contract = record.getOrCreateContractDetails()
                            contract.setSymbol(instrument.symbol)
                            contract.setDescription(instrument.description)
                            contract.setSecType(instrument.secType)
                            companies.add(record)
                        }

                        getQuoteFragment()?.popularImpactCompaniesReceived(companies, getQuery())
                    }
                }
            })
            ConnectionController.getInstance().sendMessage(request, responseHandler)
        }
    }

    fun loadTopCompanies(context: Context, query: String?) {
        // For the same query with no forced reload, the list is replayed only once loading has
        // ended; otherwise the in-flight reply delivers it later.
        if (query == this.query && !topLoading) {
            if (!loading) {
                getQuoteFragment()?.topImpactCompaniesReceived(companies, noSettings)
            }
        } else {
            // Starting a new query resets the list, noSettings and both flags before fetching page
            // 0.
            this.query = query
            companies.clear()
            noSettings = false
            topLoading = false
            loading = true

            // The callback captures the new query, which its stale checks compare against
            // getQuery.
            fetchRestApiUrl(context, 0, object : SearchCallback(this.query) {
                override fun onError(reason: String) {
                    setLoading(false)
                    BaseTwsPlatform.runOnUiThread {
                        if (getQuery() == query) {
                            getQuoteFragment()?.topImpactCompaniesError()
                        }
                    }
                }

                override fun onResult(result: Any?) {
                    onData(result as String)
                }

                fun onData(data: String) {
                    setLoading(false)
                    BaseTwsPlatform.runOnUiThread {
                        // If loadTopCompanies ran again with another query meanwhile, getQuery
                        // differs and this reply is dropped.
                        if (getQuery() == query) {
                            companies.clear()
                            val json = JSONObject(data)
                            // optBoolean yields false when the key is missing.
                            setNoSettings(json.optBoolean(noSettingsKey))

                            val companiesArray = json.optJSONArray(companiesKey)
                            if (companiesArray != null) {
                                parseCompanies(companiesArray)
                            }
                            getQuoteFragment()?.topImpactCompaniesReceived(companies, isNoSettings())
                        }
                    }
                }
            })
        }
    }

    /**
     * Appends to companies and never clears; a missing conid becomes 0 through optInt, and each
     * record is created with a null exchange.
     */
    private fun parseCompanies(companiesArray: JSONArray) {
        val len = companiesArray.length()
        for (i in 0 until len) {
            val companyObj = companiesArray.optJSONObject(i)
            if (companyObj != null) {
                val conid = companyObj.optInt(conidKey)
                val record = ConnectionController.getInstance().createRecord(ConidExchange(conid, null))
                record.setSymbol(companyObj.optString(symbolKey))
                record.setIndustry(companyObj.optString(industryKey))
                record.setCompanyName(companyObj.optString(companyNameKey))
                record.setAnalystRating(companyObj.optString(analystRatingKey))
                companies.add(record)
            }
        }
    }

    /**
     * Failure in the link lookup, or an empty link list, still starts the request, just with a
     * null URL.
     */
    fun fetchRestApiUrl(context: Context?, page: Int, callback: SearchCallback) {
        LinksCache.getInstance().requestLinks("rest_api", object : LinksCallback {
            override fun deliver(links: MutableMap<String, MutableList<LinkItem>>) {
                var url: String? = null
                val linkItems = links.get("rest_api")
                if (BaseUtils.isNotEmpty(linkItems)) {
                    url = linkItems!!.get(0)?.resolvedUrl
                }
                startSsoRequest(context, page, callback, url)
            }

            override fun onError(s: String?) {
                startSsoRequest(context, page, callback, null)
            }
        })
    }

    private fun startSsoRequest(context: Context?, page: Int, callback: SearchCallback, apiUrl: String?) {
        // A null query is normalized before the prefix check. The account id is null when there is
        // no current account.
        val query = StringUtils.notNull(callback.query)
        val loginId = ConnectionController.getInstance().getCurrentAccount()?.getAccountId()
        var request: BaseJsonServiceRequest
        // "similar to" queries go to the swap request
        request = if (query.contains(TopImpactCompaniesSwapRequest.getPrefix())) {
            TopImpactCompaniesSwapRequest(loginId, apiUrl, callback, page)
        } else {
            TopImpactCompaniesRequest(loginId, apiUrl, callback, page)
        }

        RestWebAppSsoParamsMgr.launch(context, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request)
    }

    /**
     * Carries the query that started a request, so replies can be matched against the current
     * query.
     */
    abstract class SearchCallback(val query: String?) : ResultCallback<Any?>

    fun setTopLoading(topLoading: Boolean) {
        this.topLoading = topLoading
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setNoSettings(noSettings: Boolean) {
        this.noSettings = noSettings
    }

    fun setQuery(query: String?) {
        this.query = query
    }

    /**
     * Clearing first makes loadPopularCompanies take its request branch, even in no-query mode.
     */
    fun reload() {
        companies.clear()
        loadPopularCompanies()
    }

}
