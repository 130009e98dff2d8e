/*
 * Wraps one Order as a table row and derives display values from it. Side and security type are
 * computed once at construction. The symbol puts a futures contract's local symbol in front of its
 * symbol, the description joins symbol and company name, and the trade time is formatted. The
 * nested SpecialTradeRow subclasses carry no order, report that they are not trade rows and give a
 * sort rank: NoDataRow holds an empty-table message and NotificationRow a clarification key and
 * callback. Several accessors return null or false for a missing order, but getSymbol,
 * getRawSymbol, getFormattedTime and getExchangeLabel read the order directly.
 */
package atws.activity.trades;

import android.content.Context;

import app.contracts.SecType;
import app.navigation.ColumnTitleProvider;
import app.theme.ClarificationUiLogic;
import app.trades.state.Order;
import app.trades.state.OrderHolder;

import atws.shared.columnchooser.ColumnDescriptor;
import atws.shared.ui.table.PositionColumn2;

import control.Side;

import model2.ColumnModelBase;

import text.StringUtils;

import utils.DateTimeUtils;
import utils.SpannableTextUtils;

import java.util.Calendar;

public class TradeRow extends ColumnModelBase implements ColumnTitleProvider, OrderHolder {

    public final Order trade;
    public final Side side;
    public final SecType secType;
    public String cachedSymbol;

    public TradeRow(Order t) {
        trade = t;
        // Side stays null when there is no order or no side code; security type becomes UNKNOWN
        // only when the order itself is missing.
        side = trade == null || trade.getSideCode() == null ? null : Side.fromCode(trade.getSideCode().charValue());
        secType = trade != null ? SecType.fromCode(trade.getSecTypeCode()) : SecType.UNKNOWN;
    }

    @Override
    public Order getOrder() {
        return trade;
    }

    public Order trade() {
        return trade;
    }

    public String getRawSymbol() {
        return trade.getRawSymbol();
    }

    public SecType getSecType() {
        return secType;
    }

    /**
     * Joins the non-empty parts with one space: symbol "ABC" and company "Alpha Inc" give "ABC
     * Alpha Inc", a company name alone gives just the name, and a null order gives "".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        String symbol = trade != null ? getSymbol() : null;
        if (StringUtils.isNotEmpty(symbol)) {
            sb.append(symbol);
        }

        String companyName = trade != null ? trade.getCompanyName() : null;
        if (StringUtils.isNotEmpty(companyName)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(companyName);
        }

        return sb.toString();
    }

    @Override
    public String getColumnTitle() {
        return trade != null ? trade.getColumnTitle() : null;
    }

    /**
     * Returns the colour SpannableTextUtils picks for the order's side code; needs a non-null
     * order.
     */
    public int getExchangeLabel(Context context) {
        return SpannableTextUtils.colorForSide(trade.getSideCode(), context);
    }

    /**
     * One Calendar is shared by every row and reused on each getFormattedTime call.
     */
    public static final Calendar calendar = Calendar.getInstance();

    public String getFormattedTime() {
        return DateTimeUtils.formatTime(trade.getTradeTime(), calendar);
    }

    /**
     * SpecialTradeRow overrides this to false; TradesStatusTable uses it to tell real trades from
     * placeholder rows.
     */
    public boolean isTradeRow() {
        return true;
    }

    /** True for the row that shows a clarification notice instead of a trade. */
    public boolean isNotification() {
        return false;
    }

    public String getExecId() {
        return trade != null ? trade.getExecId() : null;
    }

    public boolean isLiquidation() {
        return trade != null && trade.isLiquidation();
    }

    /**
     * Only the combined futures form is cached: local symbol "ESZ4" with symbol "ES" on a futures
     * code returns and stores "ESZ4 ES". Other results are recomputed on each call, and an empty
     * symbol falls back to the local symbol, which may itself be null.
     */
    @Override
    public String getSymbol() {
        if (!StringUtils.isEmpty(cachedSymbol)) {
            return cachedSymbol;
        }

        String symbol = trade.getSymbol();
        String localSymbol = trade.getLocalSymbol();

        if (!StringUtils.isEmpty(symbol)) {
            if (StringUtils.isNotEmpty(localSymbol) && SecType.isFuturesCode(trade.getSecTypeCode())) {
                symbol = localSymbol + " " + symbol;
                cachedSymbol = symbol;
            }
        } else {
            symbol = localSymbol;
        }

        return symbol;
    }

    public Side getSide() {
        return side;
    }

    @Override
    public String formatCell(int col, ColumnDescriptor currentColumn) {
        return trade != null ? trade.formatColumn(col) : null;
    }

    @Override
    public String toString() {
        return "TradesTableRow[" + (trade != null ? getSymbol() : null) + ", TradeRow=" + isTradeRow() + "]";
    }

    @Override
    public boolean isFlagged() {
        return trade != null && trade.isFlagged();
    }

    public static class NotificationRow extends SpecialTradeRow implements PositionColumn2.PositionItem {
        public final String message;
        public final ClarificationUiLogic.ClarificationCallback action;

        public NotificationRow(String message, ClarificationUiLogic.ClarificationCallback callback) {
            this.message = message;
            action = callback;
        }

        /**
         * The message is also the clarification key.
         */
        @Override
        public String getClarificationKey() {
            return message;
        }

        @Override
        public boolean isNotification() {
            return true;
        }

        @Override
        public ClarificationUiLogic.ClarificationCallback getClarificationCallback() {
            return action;
        }

        /**
         * Sorts after NoDataRow (rank 1) when special rows are compared with each other.
         */
        @Override
        public int getSortRank() {
            return 3;
        }
    }

    /**
     * No Trades available
     */
    public static class NoDataRow extends SpecialTradeRow {
        public String text;
        public int gravity;

        public NoDataRow(String text) {
            super();
            this.text = text;
            // Gravity 0 is the default, which TradesStatusTable shows as centred text; any other
            // value gives start alignment.
            this.gravity = 0;
        }

        public int getGravity() {
            return gravity;
        }

        public String getText() {
            return text;
        }

        @Override
        public int getSortRank() {
            return 1;
        }

        @Override
        public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }
    }

    /**
     * Trades Table special Row without a trade.
     * For example, it can indicate that table is empty and display corresponding message.
     */
    public abstract static class SpecialTradeRow extends TradeRow {
        public SpecialTradeRow() {
            // With no order, every special row takes TradeRow's null-order paths, so side is null
            // and security type is UNKNOWN.
            super(null);
        }

        /**
         * @return false: this row contains no Trade object
         */
        @Override
        public boolean isTradeRow() {
            return false;
        }

        /**
         * Rank used to order special rows in the sorted list
         */
        public abstract int getSortRank();
    }
}
