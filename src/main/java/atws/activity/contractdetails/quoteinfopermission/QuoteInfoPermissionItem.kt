/*
 * Holds one entry of the quote-info and permission list as a set of read-only values. Its
 * hand-written equals, hashCode and toString all cover the same eight constructor properties, so
 * two items are equal only when every property matches. The item kind is a fixed getter rather
 * than a stored field.
 */
package atws.activity.contractdetails.quoteinfopermission

class QuoteInfoPermissionItem(
        override val id: String,
        val serverIconId: String?,
        val badgeServerIconId: String?,
        val iconResId: Int?,
        val title: CharSequence?,
        val description: CharSequence?,
        val faqTag: String?,
        val isClickable: Boolean) : IQuoteInfoPermissionItem {
    /**
     * This is the same constant for every instance, and because it is computed rather than stored
     * it takes no part in equals or hashCode.
     */
    override val itemType: IQuoteInfoPermissionItem.ItemType
        get() = IQuoteInfoPermissionItem.ItemType.QUOTE_INFO_PERMISSION

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuoteInfoPermissionItem) return false

        if (id != other.id) return false
        if (serverIconId != other.serverIconId) return false
        if (badgeServerIconId != other.badgeServerIconId) return false
        if (iconResId != other.iconResId) return false
        // These CharSequence values are compared through their own equals, which compares Strings
        // by content but may compare other CharSequence types by identity.
        if (title != other.title) return false
        if (description != other.description) return false
        if (faqTag != other.faqTag) return false
        if (isClickable != other.isClickable) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash starts from id and folds in each later field with the multiplier 31. A null
        // field adds 0 and isClickable adds 1 or 0, so items that are equal under equals always
        // hash the same.
        var result = id.hashCode()
        result = 31 * result + (serverIconId?.hashCode() ?: 0)
        result = 31 * result + (badgeServerIconId?.hashCode() ?: 0)
        result = 31 * result + (iconResId?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (faqTag?.hashCode() ?: 0)
        result = 31 * result + (if (isClickable) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "QuoteInfoPermissionItem(id=$id, serverIconId=$serverIconId, " +
                "badgeServerIconId=$badgeServerIconId, iconResId=$iconResId, title=$title, " +
                "description=$description, faqTag=$faqTag, isClickable=$isClickable)"
    }
}
