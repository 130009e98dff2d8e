/*
 * Names the special drop-down rows, each with a numeric id and a display string taken from an
 * order type, time-in-force or decision-maker constant, so a row's text can be mapped back to its
 * kind.
 */
package atws.shared.activity.orders;

import orders.OrderTypeToken;
import orders.TimeInForce;

import text.StringUtils;

/**
 * Model for drop down row items.
 */
enum DropDownRowType {

    NORMAL(0, ""),
    IBOT_KEY(1, OrderTypeToken.IBOT.getName()),
    TIF_ORTH(2, TimeInForce.ORTH.getDisplayName()),
    EDIT_PRESET(3, OrderTypeToken.EDIT_PRESET.getName()),
    DECISION_MAKER(4, DecisionMakerParam.EMPTY_OPTION.getName()),
    MIDPRICE(5, OrderTypeToken.MIDPRICE.getName()),
    TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getDisplayName()),
    ORDER_TYPE_IBALGO(7, OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.getName());

    private final int m_id;
    private final String m_displayString;

    DropDownRowType(int id, String displayString) {
        m_id = id;
        m_displayString = displayString;
    }

    public int id() {
        return m_id;
    }

    public String displayString() {
        return m_displayString;
    }

    /**
     * Compares display strings in declaration order and returns the first match; a name that
     * matches no constant falls back to NORMAL.
     */
    public static DropDownRowType getByDisplayName(String name) {
        for (DropDownRowType type : values()) {
            if (StringUtils.equals(type.displayString(), name)) {
                return type;
            }
        }
        return NORMAL;
    }
}
