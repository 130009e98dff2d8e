package atws.activity.exercise

/**
 * The filters of the option exercise list. The id is what the user's choice is stored under; the
 * ordinal is the older stored form.
 */
enum class OptionFilter(val id: String) {
    LONG_AND_SHORT("long_short"),
    UPCOMING_EXP_AND_DIV("upcoming_exp_div"),
    EXP_IN_DAYS("exp_in_days"),
    STRATEGY("strategy");

    companion object {
        fun defaultFilter(): OptionFilter = LONG_AND_SHORT

        /** The filter of a stored id, or null for an unknown id. */
        fun fromId(id: String): OptionFilter? = values().firstOrNull { it.id == id }

        /** The filter of a stored id; an unknown or missing id gives the default. */
        fun fromIdOrDefault(id: String?): OptionFilter = id?.let { fromId(it) } ?: defaultFilter()
    }
}
