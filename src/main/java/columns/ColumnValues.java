package columns;

import java.util.Calendar;

import app.trades.state.Order;

import utils.DateUtils2;

/** The texts of the trade columns and of the trade details screen, taken from a trade. */
public final class ColumnValues {

    private ColumnValues() {
    }

    /** The execution time as "yyMMdd HH:mm:ss" in the calendar's zone; empty without a time. */
    public static String time(Order trade, Calendar calendar) {
        long tradeTime = trade.getTradeTime();
        return tradeTime > 0 ? DateUtils2.formatCompactDateTime(tradeTime, calendar) : "";
    }

    /** The commission as the backend sent it; null without one. */
    public static String commission(Order trade) {
        return trade.getCommission();
    }

    /** The net amount (proceeds or cost with commission) as the backend sent it; null without one. */
    public static String netAmount(Order trade) {
        return trade.getNetAmount();
    }

    /** The realized P&L of the trade as the backend sent it; null without one. */
    public static String realizedPnl(Order trade) {
        return trade.getRealizedPnl();
    }
}
