package atws.impact.options

import app.quotes.QuotesPageTracker

/**
 * [QuotesPageTracker] for the option chain that neither stores nor restores its pages.
 */
class ImpactOptionChainStub(accountId: String?) : QuotesPageTracker(accountId) {
    /**
     * Option chain rows are never persisted.
     */
    override fun shouldStore() = false

    /**
     * Rows are rebuilt by reloadStrikes each time.
     */
    override fun loadPages() {
        // do not restore pages
    }
}
