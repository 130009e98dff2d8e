package atws.activity.exercise

/** A change of the option filter that the list has yet to apply; its presence is the mark. */
class OptionFilterDetails

/** Stands for one choice of filter: each new choice gets a new one. */
class OptionFilterListener

/**
 * State of the option exercise filter: the chosen filter, the listener of the choice and, while the
 * list has still to apply the change, its details.
 */
data class OptionFilterState(val filter: OptionFilter, val listener: OptionFilterListener?, var details: OptionFilterDetails?) {

    /** The change is applied: the details become the given ones (null: nothing waits). */
    fun clearDetails(newDetails: OptionFilterDetails?) {
        details = newDetails
    }

    /** The list is to apply the filter again: new details, or the given ones. */
    fun refreshDetails(newDetails: OptionFilterDetails?) {
        details = newDetails ?: OptionFilterDetails()
    }
}
