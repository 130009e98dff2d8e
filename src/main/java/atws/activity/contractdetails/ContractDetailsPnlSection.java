/*
 * Binds a record's position values (market value, average price, cost basis, daily, unrealized and
 * realized P&L) into rows of a view, coloring them by halted state and order-book mode. bind reads
 * the values from the record and passes them to bindRecord, which runs each through an overridable
 * format or resolve hook before display. Rows are created in the constructor through overridable
 * factory methods; the daily P&L row exists only when P&L is enabled and the view has its id. A
 * pip lookup for the average price is cached per record.
 */
package atws.activity.contractdetails;

import android.view.View;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.Sized;

import app.bridge.ConnectionClient;

import colors.ColorUtils2;

import control.ConnectionController;
import control.Record;

import options.PrivacyCountView;
import options.ClientHandler;

import text.StringUtils;

public abstract class ContractDetailsPnlSection extends PositionRowView {

    public final PrivacyCountView mktValRow;
    public final PrivacyCountView avgPxRow;
    /**
     * Null when P&L is disabled or the view lacks the daily P&L view; bindRecord checks for null
     * before using it.
     */
    public PrivacyCountView dailyPnlRow;
    public final PrivacyCountView unrlPnlRow;
    public final PrivacyCountView cstBasRow;
    /**
     * The lookup returned by recordLookup and the record it was built for; records are compared by
     * identity, so an equal but distinct record rebuilds the lookup.
     */
    public Sized cachedRecordLookup;
    private Record cachedLookupRecord;

    /**
     * Bound through bindValueRow, which skips it when null.
     */
    public ClientHandler rrlPnlRow;

    public ContractDetailsPnlSection(View view) {
        super(view);

        mktValRow = createMktValRow(view);
        avgPxRow = createAvgPxRow(view);
        cstBasRow = createCstBasRow(view);

        // Both checks are needed: the setting must allow P&L and the layout must provide the daily
        // P&L view, or the row stays null.
        if (ConnectionClient.getInstance2().isPnlEnabled() && view.findViewById(getDailyPnlId()) != null) {
            dailyPnlRow = createDailyPnlRow(view);
        }

        unrlPnlRow = createUnrlPnlRow(view);
        rrlPnlRow = createRrlPnlRow(view);
    }

    public PrivacyCountView getUnrlPnlRow() {
        return unrlPnlRow;
    }

    public PrivacyCountView getAvgPxRow() {
        return avgPxRow;
    }

    public PrivacyCountView getMktValRow() {
        return mktValRow;
    }

    public PrivacyCountView getDailyPnlRow() {
        return dailyPnlRow;
    }

    public ClientHandler getRrlPnlRow() {
        return rrlPnlRow;
    }

    public PrivacyCountView getCstBasRow() {
        return cstBasRow;
    }

    /**
     * Each row factory passes its view id, label string, PrivacyDisplayMode.HIDE and "-";
     * overriding one changes only that row.
     */
    public PrivacyCountView createAvgPxRow(View view) {
        return new PrivacyCountView(view, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyCountView createCstBasRow(View view) {
        return new PrivacyCountView(view, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyCountView createMktValRow(View view) {
        return new PrivacyCountView(view, R.id.mkt_val, R.string.MKT_VALUE, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyCountView createDailyPnlRow(View view) {
        return new PrivacyCountView(view, R.id.daily_pnl, R.string.PnL, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyCountView createUnrlPnlRow(View view) {
        return new PrivacyCountView(view, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    public PrivacyCountView createRrlPnlRow(View view) {
        return new PrivacyCountView(view, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-");
    }

    /**
     * These hooks return the value unchanged; subclasses override them to reformat a value per
     * record before it is shown.
     */
    public String formatMktValue(Record record, String addVal) {
        return addVal;
    }

    public String formatDailyPnl(Record record, String addVal) {
        return addVal;
    }

    public String formatUnrlPnl(Record record, String addVal) {
        return addVal;
    }

    public String formatRrlPnl(Record record, String addVal) {
        return addVal;
    }

    public String resolveAvgPxValue(Record record, String avgPx) {
        return avgPx;
    }

    public String resolveCstBasValue(Record record, String cst) {
        return cst;
    }

    /**
     * When false, bindRecord uses the label text color as the background of every row instead of
     * the state colors.
     */
    public boolean isPnlVisible() {
        return true;
    }

    // Created again whenever a different record is passed.
    public final Sized recordLookup(final Record record) {
        if (cachedRecordLookup == null || cachedLookupRecord != record) {
            cachedLookupRecord = record;
            cachedRecordLookup = () -> getPipDigits(record);
        }

        return cachedRecordLookup;
    }

    /**
     * The record's pip digits, which feed the average-price pips through recordLookup.
     */
    public static int getPipDigits(Record rec) {
        return rec.pipDigits();
    }

    public int getDailyPnlId() {
        return R.id.daily_pnl;
    }

    public int pickValueColor(String text, boolean blink, boolean orderBookSpecial) {
        // When blink is set the positive text color wins; otherwise the color follows the text and
        // the order-book flag.
        return blink ? positiveTextColor : pickTextColor(orderBookSpecial, text);
    }

    public int pickRrlColor(String text, boolean pictureVisible, boolean orderBookSpecial) {
        return pictureVisible ? positiveTextColor : pickTextColor(orderBookSpecial, text);
    }

    public final void bindValueRow(ClientHandler row, String text, int bgColor, int textColor) {
        // Null rows are skipped, and null text is shown as empty.
        if (row != null) {
            row.setColors(textColor, bgColor);
            row.setText(StringUtils.emptyIfNull(text));
        }
    }

    public void bindRecord(Record rec, int orderBookMode, String displaySymbol, String newAvgPx, String newMktVal,
            String newDailyPnl, String newUnrlPnl, String newCstBas, String newRrlPnl) {
        mktValRow.setText(formatMktValue(rec, newMktVal));
        updateValueText(displaySymbol, rec.isPositionEmphasized());
        if (avgPxRow != null) {
            // The lookup follows the record being bound, so its pip digits are used.
            ColumnDecorations.setPips(recordLookup(rec), avgPxRow.getCountView(), newAvgPx);
            avgPxRow.setText(resolveAvgPxValue(rec, newAvgPx));
        }
        cstBasRow.setText(resolveCstBasValue(rec, newCstBas));

        // Blinking applies only to halted records when halted trading is not allowed; a halted
        // record with that setting on is colored normally.
        boolean toBlink = rec.isHalted() && !ConnectionController.getInstance().getSubscriptionManager().isAllowHaltedEnabled();
        // Mode 6 is passed as the order-book flag to the text color picker and mode 1 selects the
        // negative background; other modes give the neutral background.
        boolean isOrderBook = orderBookMode == 6;
        boolean upOrDown = orderBookMode == 1;
        int mktValColor = pickValueColor(newMktVal, toBlink, isOrderBook);

        // Background priority: blink gives positive, then mode 1 gives negative, else neutral; all
        // value rows share this background.
        int bgColor = isPnlVisible() ? (toBlink ? positiveBackgroundColor : (upOrDown ? negativeBackgroundColor : neutralBackgroundColor)) : ColorUtils2.labelTextColor;
        mktValRow.setColors(mktValColor, bgColor);

        // A null daily P&L leaves the row untouched, while an empty string clears its text.
        if (newDailyPnl != null) {
            if (dailyPnlRow != null) {
                dailyPnlRow.setText(formatDailyPnl(rec, StringUtils.emptyIfNull(newDailyPnl)));
                int dailyPnlColor = toBlink ? positiveTextColor :pickTextColor(isOrderBook, newDailyPnl);
                dailyPnlRow.setColors(dailyPnlColor, bgColor);
            }
        }

        String processedUnrlPnl = formatUnrlPnl(rec, newUnrlPnl);
        // The unrealized color is picked from the formatted text, unlike daily P&L, which uses the
        // raw value.
        int newUnrlPnlColor = toBlink ? positiveTextColor : pickTextColor(isOrderBook, processedUnrlPnl);
        bindValueRow(unrlPnlRow, processedUnrlPnl, bgColor, newUnrlPnlColor);
        String processedRrlPnl = formatRrlPnl(rec, newRrlPnl);
        int rrlPnlColor = pickRrlColor(processedRrlPnl, toBlink, isOrderBook);
        bindValueRow(rrlPnlRow, processedRrlPnl, bgColor, rrlPnlColor);
    }

    @Override
    public void bind(Record rec, int orderBookMode) {
        String displaySymbol = getDisplaySymbol(rec);
        String newAvgPx = rec.avgPrice();
        String newMktVal = rec.getMarketValue();
        String newCstBas = rec.costBasis();
        String newUnrlPnl = rec.unrealizedPnl();
        String newRrlPnl = rec.realizedPnl();
        // Daily P&L is read only when P&L is enabled; otherwise "" is passed, which empties the
        // row.
        String newDailyPnl = ConnectionClient.getInstance2().isPnlEnabled() ? rec.getDailyPnl() : "";
        bindRecord(rec, orderBookMode, displaySymbol, newAvgPx, newMktVal, newDailyPnl, newUnrlPnl, newCstBas, newRrlPnl);
    }
}
