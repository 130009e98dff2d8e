package atws.impact.account.details

import account.Account2

/**
 * One row of the account details list; its type is its view type: the account header, a section
 * title, a figure of the account, and the row that shows or hides a section's further figures.
 */
sealed class AccountDetailsItem(val type: Type) {

    enum class Type(val value: Int) {
        HEADER(0), SECTION_HEADER(1), DATA_ROW(2), SHOW_MORE(3)
    }

    class HeaderItem : AccountDetailsItem(Type.HEADER)

    class SectionHeaderItem(val title: String?) : AccountDetailsItem(Type.SECTION_HEADER)

    /**
     * A figure: its name, the value shown, the plain number behind it, its flags (AMOUNT: a sum of
     * money, GREEN_RED_FG: coloured by sign), its compliance annotation, and whether it ends its
     * section.
     */
    class DataRowItem(
        val name: String?,
        val value: String,
        val rawValue: String?,
        val flags: List<String>?,
        val account: Account2?,
        val isLast: Boolean
    ) : AccountDetailsItem(Type.DATA_ROW)

    /** Shows or hides the hidden figures of the section with the index entries. */
    class ShowMoreItem(val entries: Int) : AccountDetailsItem(Type.SHOW_MORE) {
        var expanded: Boolean = false
    }
}
