package orders;

/**
 * Why order rules were requested. Secondary requests (order type change, price cap change,
 * attached orders) merge into the rules already held; the others replace them.
 */
public enum OrderRulesType {
    INITIAL,
    INITIAL_LIMIT,
    ON_RESUME,
    SIDE_CHANGE,
    ORDER_TYPE_CHANGE,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    ATTACH_BRACKET;

    /** The first request for an order entry, with or without a limit price. */
    public static boolean initial(OrderRulesType type) {
        return type == INITIAL || type == INITIAL_LIMIT;
    }

    /** Rules for an attached child order: profit taker, stop loss or both. */
    public static boolean attached(OrderRulesType type) {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS || type == ATTACH_BRACKET;
    }

    public static boolean priceCapChange(OrderRulesType type) {
        return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
    }

    /** Rules that refine the ones already held rather than replace them. */
    public static boolean secondary(OrderRulesType type) {
        return type == ORDER_TYPE_CHANGE || priceCapChange(type) || attached(type);
    }
}
