/*
 * Connects the trades data model to a ListView. reloadTrades rebuilds the rows from the model's
 * orders, then adds a clarification notification row or a no-data row, redraws, and reports the
 * orders to the fragment. Notification rows have their own view type, a one-column position layout
 * and their own layout id, and they cannot be selected. TradesSorter orders rows by kind first, so
 * special rows come after trades, then by the chosen TradeSortMethod, then newest time first, then
 * hash code. reloadTrades does nothing until setDataModel has supplied a model.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import app.clarification.ClarificationCache;
import app.sort.SortingModel;
import app.trades.state.Order;

import atws.app.R;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnIdsTableAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ColumnListener;
import atws.shared.ui.table.PositionColumn2;

import control.Side;

import crypto.ContractClarificationOrigin;

import model2.ColumnModelBase;

import text.StringUtils;

import trades.TradeSortMethod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import utils.DateTimeUtils;
import utils.ListUtils;
import utils.Logger2;

/**
 * Trades table adapter
 */
public class TradesTableAdapter extends ColumnIdsTableAdapter {
    public final TradesFragment fragment;

    public final ListView tradesList;
    public final ColumnLayout notificationFormat;
    public TradeSortMethod sortMethod;

    /**
     * Table data
     */
    public TradesDataModel dataModel;

    /**
     * Creates trades table adapter
     *
     * @param fragment          trades fragment for this column container
     */
    /** The rows shown are trade rows. */
    @Override
    public List<TradeRow> getVisibleRows() {
        return super.getVisibleRows();
    }

    public TradesTableAdapter(TradesFragment fragment) {
        this(fragment, R.layout.cell_container_with_divider, TableLayoutRegistry.getTradesLayout());
    }

    public TradesTableAdapter(TradesFragment fragment, int layoutId, ColumnLayout columnLayout) {
        super(fragment, layoutId, columnLayout);

        // The adapter attaches itself to the list during construction, before the fragment field
        // is assigned.
        tradesList = (ListView) findHeaderView(R.id.trades_list);
        tradesList.setAdapter(this);
        this.fragment = fragment;

        // Notification rows use a layout with a single PositionColumn2, separate from the user's
        // column layout.
        notificationFormat = new ColumnLayout(ColumnLayout.singleColumnList(new PositionColumn2()));
    }

    /** The tables draw again at their pace: the paused flag is cleared. */
    public void resume() {
        paused = false;
    }

    public void setDataModel(TradesDataModel model) {
        dataModel = model;
    }

    public boolean shouldShowNoData() {
        // Off here, so an empty model gives an empty list with no placeholder row.
        return false;
    }

    public int viewTypeOf(TradeRow row) {
        if (row instanceof TradeRow.NotificationRow) {
            // View type 1 is for notifications and 0 for every other row; getViewTypeCount must
            // stay 2 to cover both.
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public ColumnLayout formatFor(TradeRow row) {
        return row instanceof TradeRow.NotificationRow ? notificationFormat : super.getRowLayout(row);
    }

    public int layoutIdFor(TradeRow row) {
        return row instanceof TradeRow.NotificationRow ? R.layout.crypto_inline_notification_row_wrapper : super.getRowLayoutId(row);
    }

    @Override
    public int getRowViewType(ColumnModelBase row) {
        return viewTypeOf((TradeRow) row);
    }

    @Override
    public ColumnLayout getRowLayout(ColumnModelBase row) {
        return formatFor((TradeRow) row);
    }

    @Override
    public int getRowLayoutId(ColumnModelBase row) {
        return layoutIdFor((TradeRow) row);
    }

    @Override
    public boolean isEnabled(int position) {
        // Notification rows cannot be selected; every other row, a no-data row included, can.
        return !((TradeRow) getItem(position)).isNotification();
    }

    public void addNotification(List<TradeRow> rows, List<Order> sourceTrades) {
        // Only orders with a non-empty clarification key count. The first such order supplies the
        // key, and a row is added only if the clarification cache allows that key for the position
        // origin, so at most one notification row is added.
        List<Order> valid = ListUtils.filterList(sourceTrades, x -> hasSymbol((Order) x));
        if (Logger2.isNotEmpty(valid)) {
            String symbol = valid.get(0).getClarificationKey();
            if (ClarificationCache.getInstance().isAllowed(symbol, ContractClarificationOrigin.POSITION)) {
                rows.add(new TradeRow.NotificationRow(symbol, this::onNotificationRefresh));
            }
        }
    }

    public static boolean hasSymbol(Order x) {
        return StringUtils.isNotEmpty(x.getClarificationKey());
    }

    /**
     * A triggered refresh first rebuilds the rows from the model; in either case the list is then
     * redrawn.
     */
    public final void onNotificationRefresh(boolean isRefreshTriggered) {
        if (isRefreshTriggered) {
            reloadTrades();
        }
        notifyDataSetChanged();
    }

    public void reloadTrades() {
        if (dataModel == null) {
            return;
        }

        // The adapter's own row list is cleared and refilled in place, not replaced.
        List<TradeRow> rows = getRows();
        rows.clear();

        List<Order> sourceTrades = dataModel.getTrades();
        // The loop runs over a copy, so later changes to the model's list do not affect this pass.
        List<Order> trades = new ArrayList<>(sourceTrades);
        for (Order t : trades) {
            rows.add(new TradeRow(t));
        }

        // A notification row can appear only when there are trades, and a no-data row only when
        // there are none and shouldShowNoData allows it.
        if (!trades.isEmpty()) {
            addNotification(rows, trades);
        } else if (shouldShowNoData()) {
            rows.add(new TradeRow.NoDataRow(getNoDataText()));
        }

        //an empty table is not focusable
        tradesList.setFocusable(!trades.isEmpty());

        // Cached rows are dropped before the refresh so the view is rebuilt from the new list; the
        // fragment is told last and receives the copied orders.
        clearCachedRows();
        refreshView();
        fragment.dataSetChanged(trades);
    }

    public void refreshView() {
        refreshAll();
    }

    @Override
    public SortingModel createExpandHelper(Context context) {
        return new TradesSorter(context, this, false);
    }

    public boolean setSortMethod(TradeSortMethod sortMethod) {
        // Compares enum identity; an unchanged method causes no refresh and returns false.
        boolean sortChanged = this.sortMethod != sortMethod;
        if (sortChanged) {
            this.sortMethod = sortMethod;

            refreshAll();
        }
        return sortChanged;
    }

    /**
     * Row comparator which is used to sort list of various trades and special rows
     */
    public class TradesSorter extends SortingModel {
        public final Calendar calendar = Calendar.getInstance();

        public TradesSorter(Context context, ColumnListener listener, boolean isPortfolio) {
            super(context, listener, isPortfolio);
        }

        @Override
        public List sort(List list) {
            try {
                // Comparators chain as row kind, chosen method, newest time, then hash code as the
                // final tie-breaker. If any comparison throws, the exception is logged and the
                // parent's sort is used instead.
                list.sort(rowKindComparator()
                    .thenComparing(resolveComparator(sortMethod))
                    .thenComparing(defaultComparator())
                    .thenComparingInt(Object::hashCode));
                return list;
            } catch (Exception e) {
                Logger2.exception(e);
            }
            return super.sort(list);
        }

        private Comparator<TradeRow> resolveComparator(TradeSortMethod sortMethod) {
            switch (sortMethod) {
                case BUYS_AND_SELLS:
                    return sideComparator(true);
                case SELLS_AND_BUYS:
                    return sideComparator(false);
                case ALPHABETICAL_SYMBOL:
                    return symbolComparator(true);
                case ALPHABETICAL_SYMBOL_REVERSED:
                    return symbolComparator(false);
                // Methods not listed above fall back to newest-first time order.
                default:
                    return defaultComparator();
            }
        }

        public final Comparator<TradeRow> sideComparator(boolean isBuy) {
            return (m1, m2) -> compareSide(isBuy, m1, m2);
        }

        public final Comparator<TradeRow> defaultComparator() {
            return (m1, m2) -> compareTime(m1, m2);
        }

        public final Comparator<TradeRow> symbolComparator(boolean isAscending) {
            return (m1, m2) -> compareBySymbol(isAscending, m1, m2);
        }

        public final Comparator<TradeRow> rowKindComparator() {
            return (m1, m2) -> compareRowKind(m1, m2);
        }

        /**
         * Special rows sort after trade rows and among themselves by rank, e.g. NoDataRow (1)
         * before NotificationRow (3). Two trade rows compare equal here, so the later comparators
         * decide.
         */
        public int compareRowKind(TradeRow m1, TradeRow m2) {
            boolean sp1 = m1 instanceof TradeRow.SpecialTradeRow;
            if (sp1 && m2 instanceof TradeRow.SpecialTradeRow) {
                return Integer.compare(((TradeRow.SpecialTradeRow) m1).getSortRank(), ((TradeRow.SpecialTradeRow) m2).getSortRank());
            }
            if (sp1) {
                return 1;
            }
            if (m2 instanceof TradeRow.SpecialTradeRow) {
                return -1;
            }
            return 0;
        }

        /**
         * Sides are sorted in the following order:
         * Buy, Buy, sell, sell, none, none / on the opposite side: sell, sell, Buy, buy, none none.
         */
        public final int compareSide(boolean isBuy, TradeRow m1, TradeRow m2) {
            int s1 = sideRank(m1, isBuy);
            int s2 = sideRank(m2, isBuy);
            return Integer.compare(s1, s2);
        }

        /**
         * With isBuy true, buys rank 1 and sells 2; false swaps them. Other sides get their own
         * rank plus 2, e.g. rank 5 gives 7, but rank 0 gives 2 and ties with the second group.
         */
        public final int sideRank(TradeRow x, boolean isBuy) {
            Side s = Side.fromCode(x.getOrder().getSideCode());

            if (s == Side.BUY) {
                return isBuy ? 1 : 2;
            }

            if (s == Side.SELL) {
                return isBuy ? 2 : 1;
            }

            // Ranks of MAX_VALUE - 2 or more map to MAX_VALUE, so adding 2 cannot overflow.
            return s.getRank() >= Integer.MAX_VALUE - 2 ? Integer.MAX_VALUE : s.getRank() + 2;
        }

        public final int compareTime(TradeRow m1, TradeRow m2) {
            // newest time first
            return Long.compare(tradeTimeMillis(m2), tradeTimeMillis(m1));
        }

        public final long tradeTimeMillis(TradeRow x) {
            // Converts the time through the sorter's own Calendar, which is reused for each
            // comparison.
            return DateTimeUtils.toLocalCalendar(x.getOrder().getTradeTime(), calendar).getTimeInMillis();
        }

        /**
         * Descending order swaps the arguments instead of negating the result. If either symbol is
         * null, the pair compares equal and the time comparator decides. String.compareTo is
         * case-sensitive, so "Z" sorts before "a".
         */
        public int compareBySymbol(boolean isAscending, TradeRow m1, TradeRow m2) {
            TradeRow m3 = isAscending ? m1 : m2;
            TradeRow m4 = isAscending ? m2 : m1;

            String s1 = m3.getSymbol();
            String s2 = m4.getSymbol();

            if (s1 != null && s2 != null) {
                return s1.compareTo(s2);
            }
            return 0;
        }
    }
}
