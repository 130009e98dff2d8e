/*
 * Holds the full symbol list parsed from JSON and publishes the currently shown subset through
 * filtersLiveData. loadFilters fills the list once, and filter publishes a case-insensitive
 * substring match. serializeSelected reads isSelected on the full list, so ticks made on filtered
 * rows still count.
 */
package atws.activity.trades.symbolsearch

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.GsonBuilder

class SymbolSearchViewModel : ViewModel() {
    /**
     * Full list; filtered lists hold these same objects, so a selection made through them lands
     * here.
     */
    private val filters = ArrayList<SelectableSymbolFilter>()
    val filtersLiveData = MutableLiveData<List<SelectableSymbolFilter>?>()
    /**
     * Lowercased previous query; for example, after "ap", typing "app" filters the shown results
     * instead of the full list.
     */
    private var lastSearch = ""

    fun filter(searchString: String) {
        val search = searchString.lowercase()

        if (search.isEmpty()) {
            filtersLiveData.value = filters
            lastSearch = ""
            return
        }

        // A search that extends the previous one only narrows the current results
        val filtersInit = if (lastSearch.isNotEmpty() && search.contains(lastSearch)) {
            // toList copies the shown list before it is filtered again.
            filtersLiveData.value?.toList()
        } else {
            filters
        }

        lastSearch = search

        val items = filtersInit?.filter { it.symbol.lowercase().contains(search) }

        filtersLiveData.value = items
    }

    data class SelectableSymbolFilter(val symbol: String, var isSelected: Boolean = false) {
        companion object SymbolFilterParser {
            fun parseFilters(
                listString: String,
                selectedFiltersString: String?
            ): List<SelectableSymbolFilter> {
                val filters = GsonBuilder().create().fromJson(listString, Array<String>::class.java)
                val selectedFilters= GsonBuilder().create().fromJson(selectedFiltersString ?: "", Array<String>::class.java)

                // A symbol is selected when its exact string appears in the selected array; with
                // no selected array, none are.
                return filters.map { SelectableSymbolFilter(it, selectedFilters?.contains(it) ?: false) }
            }
        }
    }

    fun serializeSelected(): String {
        // HTML escaping is off, so characters such as & or < in symbols are written as they are.
        val gson = GsonBuilder().disableHtmlEscaping().create()

        // Reads the full list, not the filtered one, so selected symbols hidden by the search are
        // still returned.
        return gson.toJson(filters.filter { it.isSelected }.map { it.symbol })
    }

    fun loadFilters(filtersString: String?, selectedString: String?) {
        // A recreated view keeps the retained list and its selection, so items are parsed only once.
        if (filters.isNotEmpty()) return
        // With no symbols string, nothing is loaded and filtersLiveData stays unset.
        filtersString?.let {
            filters.addAll(SelectableSymbolFilter.parseFilters(it, selectedString))
            filtersLiveData.value = filters
        }
    }
}
