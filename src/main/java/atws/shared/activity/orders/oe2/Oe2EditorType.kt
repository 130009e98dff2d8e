package atws.shared.activity.orders.oe2

/**
 * The editors of the order entry screen (one per order field). The ordinal is the editor's view type in
 * Oe2EditorAdapter and is parcelled by OrderEditorParcel, so the order of the constants stays fixed.
 */
enum class Oe2EditorType {
    ORDER_TYPE,
    QUANTITY,
    AMOUNT,
    LIMIT_PRICE,
    STOP_PRICE,
    TIF,
    MARKET_HOURS,
    ACCOUNT,
    ORDER_STATUS_DETAILS
}
