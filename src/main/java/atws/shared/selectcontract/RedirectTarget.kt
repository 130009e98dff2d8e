package atws.shared.selectcontract

import app.navigation.NavigationHub
import atws.activity.alrafen.AlraFenActivity
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity

/**
 * Where the contract search goes with the chosen contract: back to the caller (DEFAULT) or on to a screen for it.
 * Passed in intents by name under "atws.selectcontract.redirect_target".
 */
enum class RedirectTarget {
    DEFAULT,
    BOOK_TRADER,
    OPTIONS,
    ORDER_EDIT,
    TAX_OPTIMIZER;

    /** The screen the chosen contract goes on to: the order entry, the book trader, the option chain, the tax optimizer, else the contract details. */
    fun getRedirectClass(): Class<*> = when (this) {
        ORDER_EDIT -> NavigationHub.getLaunchIntents().orderEditActivity()
        BOOK_TRADER -> AlraFenActivity::class.java
        OPTIONS -> NavigationHub.getAccountInfo().optionsActivity
        TAX_OPTIMIZER -> TaxOptimizerWebAppActivity::class.java
        else -> NavigationHub.getLaunchIntents().contractDetailsClass()
    }

    /** The search screen's own title for the target; null: none (the screen keeps its title). */
    fun title(): String? = null

    /**
     * The launching intent's extras handed on to the target's screen; null: none. The order entry takes those of the
     * one-cancels-another screen's search for an order of its group (the group's parent and its account).
     */
    fun intentExtrasKeys(): List<String>? =
        if (this == ORDER_EDIT) listOf("atws.act.order.oca_group_id", "atws.act.order.account.data") else null

    companion object {
        /** Targets that the impact build's search can go on to. */
        private val IMPACT_SUPPORTED = setOf(DEFAULT, OPTIONS, ORDER_EDIT)

        @JvmStatic
        fun fromString(name: String?): RedirectTarget =
            values().firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: DEFAULT

        /** A target, its name or null (DEFAULT). */
        @JvmStatic
        fun fromValue(value: Any?): RedirectTarget = value as? RedirectTarget ?: fromString(value?.toString())

        @JvmStatic
        fun isDefault(target: RedirectTarget?): Boolean = target == null || target == DEFAULT

        @JvmStatic
        fun isSupported(target: RedirectTarget?): Boolean = target != null && target in IMPACT_SUPPORTED
    }
}
