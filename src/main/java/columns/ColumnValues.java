package columns;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.trades.state.Order;

import utils.DateUtils2;

/** The texts of the trade columns and of the trade details screen, taken from a trade. */
public final class ColumnValues {

    private ColumnValues() {
    }

    /** The execution time as "yyMMdd HH:mm:ss" in the calendar's zone; empty without a time. */
    public static String time(Order trade, Calendar calendar) {
        long tradeTime = parseTradeTime(trade.getTradeTime());
        return tradeTime > 0 ? DateUtils2.formatCompactDateTime(tradeTime, calendar) : "";
    }

    /** The commission as a plain number text; null without one. */
    public static String commission(Order trade) {
        return amountText(trade.getCommission());
    }

    /** The net amount (proceeds or cost with commission) as a plain number text; null without one. */
    public static String netAmount(Order trade) {
        return amountText(trade.getNetAmount());
    }

    /** The realized P&L of the trade as a plain number text; null without one. */
    public static String realizedPnl(Order trade) {
        return amountText(trade.getRealizedPnl());
    }

    /** A value of the trade details as the backend sent it; empty without one. */
    public static String formatValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The description of a trade: its description line (the symbol without one); the trades of
     * one order shown together keep only that, a single execution adds its description suffix.
     */
    public static CharSequence formatDescription(Order trade, boolean isAggregated) {
        CharSequence description = trade.getDescription1();
        String suffix = trade.getDescriptionSuffix();
        if (isAggregated || suffix == null || suffix.isEmpty()) {
            return description;
        }
        return description + " " + suffix;
    }

    /** Milliseconds of a UTC "yyyyMMdd-HH:mm:ss" time; 0 when there is none or it can't be read. */
    private static long parseTradeTime(String tradeTime) {
        if (tradeTime == null || tradeTime.isEmpty()) {
            return 0L;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(tradeTime.trim());
            return date != null ? date.getTime() : 0L;
        } catch (ParseException e) {
            return 0L;
        }
    }

    private static String amountText(Double amount) {
        return amount == null || amount.isNaN() || amount.isInfinite() ? null : BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }
}
