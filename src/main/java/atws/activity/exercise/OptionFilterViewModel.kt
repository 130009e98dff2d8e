/*
 * Holds the selected option filter as LiveData for the exercise screen and stores each choice in
 * user storage. On creation it first turns an old saved index into a filter id, then reads that id
 * back to build the starting state. Later changes replace the whole state with a copy that has a
 * fresh listener, and UI owners get it through observeState. When user storage is unavailable,
 * setFilter and selectByIndex change nothing.
 */
package atws.activity.exercise

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import atws.shared.persistent.UserPersistentStorage
import control.ConnectionController

class OptionFilterViewModel: ViewModel() {

    private var filterState: MutableLiveData<OptionFilterState>

    init {
        migrateSavedFilter()
        // Falls back to the default filter when storage is missing, no id is stored, or fromId
        // gives null. The starting state has no listener and no details.
        val initialFilter = UserPersistentStorage.getInstance()?.optionExerciseSelectedFilterId()?.let { OptionFilter.fromId(it) } ?: OptionFilter.defaultFilter()
        filterState = MutableLiveData(OptionFilterState(initialFilter, null, null))
    }

    fun observeState(lifecycleOwner: LifecycleOwner, observer: Observer<OptionFilterState>) {
        filterState.observe(lifecycleOwner, observer)
    }

    /**
     * Does nothing when there is no state yet.
     */
    fun clearDetails() {
        filterState.value?.clearDetails(null)
    }

    fun refreshDetails() {
        filterState.value?.refreshDetails(null)
    }

    fun setFilter(filter: OptionFilter) {
        // Only EXP_IN_DAYS keeps its current details; any other filter starts with empty details.
        val optionFilterDetails = if (filter != OptionFilter.EXP_IN_DAYS) OptionFilterDetails() else filterState.value?.details
        UserPersistentStorage.getInstance()?.apply {
            setOptionExerciseSelectedFilterId(filter.id)
            filterState.value = filterState.value?.copy(filter, OptionFilterListener(), optionFilterDetails)
        }
    }

    fun getCurrentState() = filterState.value

    /**
     * Keeps the current filter, but stores the new index and resets details and listener.
     */
    fun selectByIndex(index: Int) {
        UserPersistentStorage.getInstance()?.apply {
            setOptionFilterIndex(index)
            filterState.value = filterState.value?.copy(listener = OptionFilterListener(), details = OptionFilterDetails())
        }
    }

    /**
     * Must run before the filter id is read in init. Consuming the index means the migration
     * happens once; -1 means nothing was saved.
     */
    private fun migrateSavedFilter() {
        UserPersistentStorage.getInstance()?.apply {
            // a previously saved filter index is turned into the matching filter id
            val optionFilterIndex = consumeOptionExerciseSelectedFilterIndex()
            if (optionFilterIndex != -1) {
                // For example, a saved index of 1 becomes UPCOMING_EXP_AND_DIV. Index 3 and
                // unknown values leave the stored id unchanged.
                when(optionFilterIndex) {
                    2 -> setOptionExerciseSelectedFilterId(OptionFilter.EXP_IN_DAYS.id)
                    0 -> setOptionExerciseSelectedFilterId(OptionFilter.LONG_AND_SHORT.id)
                    1 -> setOptionExerciseSelectedFilterId(OptionFilter.UPCOMING_EXP_AND_DIV.id)
                    4-> {
                        // the strategy filter is migrated only when strategies are allowed
                        if(ConnectionController.getInstance().subscriptionManager.strategiesAllowed()) {
                            setOptionExerciseSelectedFilterId(OptionFilter.STRATEGY.id)
                        }
                    }
                }
            }
        }
    }
}
