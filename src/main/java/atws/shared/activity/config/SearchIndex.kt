package atws.shared.activity.config

import java.util.Locale

/**
 * Finds settings by text: a setting matches when each word of the pattern is found (case is ignored) in one of
 * its search terms. Results come in title order.
 */
class SearchIndex(private val items: List<Searchable>) {

    interface Searchable {
        /** Texts the setting is found by (title, summary, hidden tags); empty for items never found. */
        fun searchTerms(): List<String?>

        fun title(): String

        fun description(): String

        fun getScreen(): SettingScreen?

        fun screen(): SettingScreen? = getScreen()
    }

    fun search(pattern: String): List<Searchable> {
        val words = pattern.trim().lowercase(Locale.getDefault()).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return items.filter { item ->
            val terms = item.searchTerms().filterNotNull().map { it.lowercase(Locale.getDefault()) }
            terms.isNotEmpty() && words.all { w -> terms.any { it.contains(w) } }
        }.sortedWith(TitleComparator())
    }
}
