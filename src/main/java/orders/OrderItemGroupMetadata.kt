/*
 * Holds where an order row sits in its group and works out which connector lines to draw for it at
 * a given nesting level. equals and hashCode are written by hand over all seven flags, so two
 * instances built from the same flags compare equal.
 */
package orders

class OrderItemGroupMetadata(
    private val connectorStart: Boolean?,
    private val connectorEnd: Boolean?,
    private val hasSubsequentFirstLevelOrderInGroup: Boolean,
    private val hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder: Boolean,
    private val isFirstInGroup: Boolean,
    private val isLastOrderInGroup: Boolean,
    hasDirectChildren: Boolean
) {
    /**
     * Not declared in the constructor like the other fields, but still included in equals,
     * hashCode and toString.
     */
    private val hasDirectChildren: Boolean = hasDirectChildren

    /**
     * Top reduces to level ≤ 1 with connectorStart not true, and bottom to level ≤ 1 with
     * connectorEnd not true; null counts like false. E.g. start=true, end=null at level 0 gives
     * top false and bottom true. Level-1 lines need level ≥ 1, and level-2 lines need level > 1.
     */
    fun getConnectorVisibility(orderLevel: Int) = ConnectorLineVisibilityInfo(
        showStatusIconConnectorTop = orderLevel <= 1 && ((connectorEnd == true && connectorStart != true) || (connectorStart != true && connectorEnd != true)),
        showStatusIconConnectorBottom = orderLevel <= 1 && ((connectorStart == true && connectorEnd != true) || (connectorStart != true && connectorEnd != true)),
        showConnectorLevel1 = orderLevel >= 1 && hasSubsequentFirstLevelOrderInGroup,
        showConnectorLevel2 = orderLevel > 1 && hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder
    )

    /**
     * Four independent flags; several may be true at once.
     */
    data class ConnectorLineVisibilityInfo(
        val showStatusIconConnectorTop: Boolean,
        val showStatusIconConnectorBottom: Boolean,

        val showConnectorLevel1: Boolean,
        val showConnectorLevel2: Boolean)

    fun getHasDirectChildren(): Boolean {
        return hasDirectChildren;
    }

    fun getFirstInGroup(): Boolean {
        return isFirstInGroup;
    }

    fun getLastInGroup(): Boolean {
        return isLastOrderInGroup;
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderItemGroupMetadata) return false

        // Nullable connector flags compare by value, so null equals only null.
        if (connectorStart != other.connectorStart) return false
        if (connectorEnd != other.connectorEnd) return false
        if (hasSubsequentFirstLevelOrderInGroup != other.hasSubsequentFirstLevelOrderInGroup) return false
        if (hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder != other.hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder) return false
        if (isFirstInGroup != other.isFirstInGroup) return false
        if (isLastOrderInGroup != other.isLastOrderInGroup) return false
        return hasDirectChildren == other.hasDirectChildren
    }

    override fun hashCode(): Int {
        // A null Boolean hashes as 0 and a plain flag as 1 or 0, so all-false or null fields give
        // 0; equal instances always get the same hash.
        var result = connectorStart?.hashCode() ?: 0
        result = 31 * result + (connectorEnd?.hashCode() ?: 0)
        result = 31 * result + (if (hasSubsequentFirstLevelOrderInGroup) 1 else 0)
        result = 31 * result + (if (hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder) 1 else 0)
        result = 31 * result + (if (isFirstInGroup) 1 else 0)
        result = 31 * result + (if (isLastOrderInGroup) 1 else 0)
        result = 31 * result + (if (hasDirectChildren) 1 else 0)
        return result
    }

    override fun toString(): String {
        // The labels say isConnectorStart and isConnectorEnd for the connectorStart and
        // connectorEnd fields.
        return "OrderItemGroupMetadata(isConnectorStart=$connectorStart, isConnectorEnd=$connectorEnd, " +
                "hasSubsequentFirstLevelOrderInGroup=$hasSubsequentFirstLevelOrderInGroup, " +
                "hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder=$hasSubsequentSecondLevelOrderInGroupUntilNextNonBracketOrder, " +
                "isFirstInGroup=$isFirstInGroup, isLastOrderInGroup=$isLastOrderInGroup, hasDirectChildren=$hasDirectChildren)"
    }

}
