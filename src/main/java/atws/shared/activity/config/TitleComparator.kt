/*
 * Orders searchable entries by their titles in natural, case-sensitive String order.
 */
package atws.shared.activity.config

import kotlin.comparisons.compareValues

class TitleComparator : Comparator<SearchIndex.Searchable> {
    override fun compare(o: SearchIndex.Searchable, o1: SearchIndex.Searchable): Int {
        return compareValues(o.title(), o1.title())
    }
}
