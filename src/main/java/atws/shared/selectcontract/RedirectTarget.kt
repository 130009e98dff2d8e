package atws.shared.selectcontract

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
