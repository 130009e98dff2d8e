/*
 * Shows one contract row inside a given root view and keeps it hidden until bind fills it from a
 * Record with symbol text, status label, description, click handler and logo. Logos come from the
 * shared CompanyLogoLoader. loadLogo requests a WHITE logo by conid and applies the bitmap, or a
 * placeholder, through applyLogo. The listener registered by addLogoListener re-requests the logo
 * of the currently bound record whenever the loader fires, so owners must pair addLogoListener
 * with removeLogoListener.
 */
package atws.activity.selectcontract

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.activity.portfolio.BaseTradeLaunchpadFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.logos.CompanyLogoLoader
import atws.shared.util.BaseUIUtil
import atws.shared.util.FeatureUtils
import control.Record
import app.contracts.ConidExchange
import remotefileloader.CompanyLogoLoaderCallbacks
import text.StringUtils
import utils.Logger2
import app.contracts.SymbolInfo

/**
 * Wrapper delegate class for handling the updates to the active quote section
 * that exists at the top of the fragment container for viewing the recent searched contracts.
 */
class ActiveQuoteWrapper(val rootView: View) {
    val activeQuoteView: View = rootView.findViewById(R.id.active_quote)
    val iconView: ImageView = rootView.findViewById(R.id.icon)
    val symbolView: TextView = rootView.findViewById(R.id.SYMBOL)
    val extPosHolderView: TextView = rootView.findViewById(R.id.ext_pos_holder)
    val descriptionView: TextView = rootView.findViewById(R.id.DESCRIPTION)
    /**
     * Records which contract keys already had a loadLogoForContract request, so binding the same
     * contract again does not repeat it; entries are only added, never removed.
     */
    val logoLoadedByConid: MutableMap<ConidExchange?, Boolean?> = HashMap<ConidExchange?, Boolean?>()
    /**
     * The conId and exchange passed in are ignored: any loader event refreshes the logo of
     * whatever record is bound at that moment.
     */
    val logoListener = CompanyLogoLoaderCallbacks.LogoLoadCallback { conId: String?, exchange: String? ->
        this.onConidChanged(
            conId,
            exchange
        )
    }

    /**
     * Set by bind. While it is null, logo events from the loader do nothing.
     */
    var record: Record? = null

    val isVisible: Boolean
        get() = rootView.visibility == View.VISIBLE

    init {
        // Starting as GONE keeps the row out of sight, and isVisible false, until the first bind.
        rootView.visibility = View.GONE
    }

    private fun onConidChanged(conId: String?, exchange: String?) {
        val usedRecord = record
        if (usedRecord != null) {
            // The record is captured before posting, and the refresh goes through
            // runOnUiThreadOrPlatform because it ends in ImageView updates.
            BaseUIUtil.runOnUiThreadOrPlatform { this.refreshLogo(usedRecord) }
        }
    }

    private fun refreshLogo(usedRecord: Record) {
        loadLogo(usedRecord.conidExchange())
    }

    /**
     * Only forwards the bound contract to the selection listener.
     */
    private fun onRowClick(listener: ImpactQuotesPredefinedFragment.QuoteSelectedListener, contract: Record, view: View?) {
        listener.onQuoteSelected(contract)
    }

    private fun applyLogo(bitmap: Bitmap?) {
        // A null bitmap falls back to the empty-company placeholder, so a failed load never leaves
        // a stale logo.
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap)
        } else {
            iconView.setImageResource(R.drawable.logo_empty_company)
        }
    }

    fun removeLogoListener() {
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    fun addLogoListener() {
        CompanyLogoLoader.getInstance().addListener(logoListener)
    }

    /**
     * The record is stored first so that logo events arriving later refresh this contract. The
     * symbol line joins the SymbolInfo description with an exchange label derived from sec type,
     * exchange, position holder and strategy, and FeatureUtils then sizes it.
     */
    fun bind(contract: Record, listener: ImpactQuotesPredefinedFragment.QuoteSelectedListener) {
        record = contract

        rootView.visibility = View.VISIBLE
        val symbolText = SymbolInfo.describeRecord(contract)
        val secType = contract.secType()
        val conIdEx = contract.conidExchange().exchange()
        val positionHolderText = contract.positionHolder()
        val strategyText = contract.strategy()

        val mirrorSymbol = BaseUIUtil.getExchangeForDisplay(
            rootView.context,
            secType,
            conIdEx,
            positionHolderText,
            strategyText
        )

        val sizedSymbolText = FeatureUtils.buildSizedText(
            rootView.context,
            symbolText,
            mirrorSymbol
        )

        symbolView.text = sizedSymbolText
        BaseUIUtil.setStatusLabel(extPosHolderView, contract.extPosHolder())
        descriptionView.text = contract.description()
        activeQuoteView.setOnClickListener { view: View ->
            onRowClick(
                listener,
                contract,
                view
            )
        }
        // The logo is requested on every bind, whether or not the contract has an ICB code.
        loadLogo(contract.conidExchange())

        val hasIcbCode = StringUtils.isNotEmpty(contract.icbCode())
        // valueOrDefault treats a missing key as false. So the first bind of a contract with a
        // non-empty ICB code asks the loader for its recent-company logo, and later binds with the
        // same key skip the request.
        if (hasIcbCode && !(Logger2.valueOrDefault(logoLoadedByConid[contract.conidExch()], false))) {
            CompanyLogoLoader.getInstance().loadLogoForContract(
                contract, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE
            )
            logoLoadedByConid.put(contract.conidExch(), true)
        }
    }

    /**
     * An empty conid skips the loader and shows the placeholder. Otherwise the request carries
     * iconView's hash code, and the result is applied through applyLogo.
     */
    fun loadLogo(conidExchange: ConidExchange) {
        if (!(StringUtils.isEmpty(conidExchange.conid()))) {
            CompanyLogoLoader.getInstance().loadLogo(
                conidExchange.conid(),
                CompanyLogoLoader.CompanyLogoType.WHITE,
                iconView.hashCode()
            ) { bitmap: Bitmap? -> this.applyLogo(bitmap) }
        } else {
            iconView.setImageResource(R.drawable.logo_empty_company)
        }
    }
}
