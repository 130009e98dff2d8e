package trades

/** The field that a trades list is filtered by; the code goes into the usage log. */
enum class FilteringField(val code: String) {
    SYMBOL("symbol")
}
