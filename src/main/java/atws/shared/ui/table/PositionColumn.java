/*
 * Defines the position column and its cell holders. The field list is rebuilt on each call from
 * what the subscription manager offers. createViewHolder finds the flag, indicator and click views
 * in the row and picks a flagged or a plain holder depending on detailed. When an indicator view
 * exists, it wires a click that opens option exercise for the row's record. Each getCellText on a
 * holder shows the record's position and passes the exercise indicator state to
 * setIndicatorVisibility. Only the flagged subclass acts on that state, toggling the flag, the
 * text and the indicator.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtils;

import control.ConnectionController;
import control.OrderEntryBase;
import control.Record;

import app.resources2.ResourceStrings;

import app.marketdata.MarketDataField;

import atws.activity.trades.ColumnFilter;
import model2.ColumnModelBase;

import resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.sort.ValueComparator;

import java.util.ArrayList;
import java.util.List;

public class PositionColumn extends RecordTextColumn2 {

    /**
     * Set to true only by the no-argument constructor. When true, createViewHolder builds a
     * PositionFlaggedColumn; otherwise it builds a PositionBaseColumn.
     */
    public boolean detailed;

    /**
     * Uses id no, width Integer.MAX_VALUE and weight 1, and also marks the column as detailed.
     */
    public PositionColumn() { this("no", Integer.MAX_VALUE, 1); detailed = true; }

    public PositionColumn(String columnId, int iWidth, int iWeight) {
        super(columnId, iWidth, iWeight, ViewIds.POSITION_HEADER_ID, new String[]{ResourceStrings.getString(StringIds.POSITION_TITLE)});
    }

    public static TableColumn createRpPos() {
        // Builds the rp.pos column with weight 5 and sets its width bounds and numeric comparator
        // directly.
        TableColumn rpColumn = new PositionColumn("rp.pos", defaultWidth, 5);
        rpColumn.setMaxWidth(ViewIds.RP_ID);
        rpColumn.setMinWidth(LayoutIds.RP_MIN_WIDTH);
        rpColumn.setFilter2(ValueComparator.DOUBLE_COMPARATOR);
        return rpColumn;
    }

    @Override
    public Integer[] getFieldIds() {
        // POSITION is always requested. DETAILED_POSITION is added when detailed positions are
        // available, and both greeks fields when greeks are available. For example, greeks without
        // detailed positions gives three ids.
        final List<Integer> l = new ArrayList<Integer>();
        l.add(MarketDataField.POSITION);
        if (ConnectionController.getInstance().getSubscriptionManager().hasDetailedPositions()) l.add(MarketDataField.DETAILED_POSITION);
        if (ConnectionController.getInstance().getSubscriptionManager().hasGreeks()) l.add(MarketDataField.GREEKS);
        if (ConnectionController.getInstance().getSubscriptionManager().hasGreeks()) l.add(MarketDataField.GREEKS_DETAIL);
        Integer[] ret = new Integer[l.size()];
        l.toArray(ret);
        return ret;
    }

    @Override
    public ColumnCell createViewHolder(final View v) {
        // Any of these lookups can return null if the row layout lacks that view.
        final View flag = v.findViewById(ViewIds.POSITION_FLAG_ID);
        final View indicator = v.findViewById(ViewIds.POSITION_INDICATOR_ID);
        final View click = v.findViewById(ViewIds.POSITION_CLICK_ID);
        // The flagged holder binds POSITION_HEADER_ID, while the plain holder binds ViewIds.RP_ID.
        final TextCellRenderer holder = detailed ? new PositionFlaggedColumn(this, v, ViewIds.POSITION_HEADER_ID, indicator, click, flag) :
                new PositionBaseColumn(v, ViewIds.RP_ID, indicator, click);
        // Only the indicator is null-checked here; click is dereferenced directly, so any layout
        // with an indicator must also contain the click view.
        if (indicator != null) {
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current row at click time, so a recycled row view acts on
                    // whichever row it is bound to then.
                    final ColumnModelBase e = holder.getRow();
                    // opens option exercise only while the indicator is shown
                    if (indicator.getVisibility() == View.VISIBLE && e != null) OptionExerciseUtils.openOptionExercise(RecordTextColumn2.recordOf(e));
                }
            });
            // Starts out not clickable; updateIndicator later enables it depending on what
            // OptionExerciseUtils.updateViewVisibility returns.
            click.setClickable(false);
        }
        return holder;
    }

    /**
     * Plain position holder. It shows the record's position and its exercise indicator text, with
     * auto scaling and color codes turned off, and it accepts any filter.
     */
    public class PositionBaseColumn extends TextCellRenderer {
        public final View indicator, clickTarget;
        @Override
        public boolean isAutoScaled() {
            return false;
        }

        @Override
        public boolean usesColorCodes() {
            return false;
        }

        public boolean isFilterable(ColumnFilter filter) {
            return true;
        }

        public PositionBaseColumn(View v, int columnId, final View indicator, View clickTarget) {
            super(v, columnId, PositionColumn.this.getWeight());
            this.indicator = indicator;
            this.clickTarget = clickTarget;
        }

        /**
         * Unchecked cast to Record. The indicator call runs on each text request, with GONE when
         * the record has no exercise indicator.
         */
        @Override
        public String getCellText(final OrderEntryBase oeb) {
            final Record r = (Record) oeb;
            final String ret = r.position();
            BaseUIUtil.setContentDescriptionByMode(getTextView(), ret, "POS_COLUMN");
            setIndicatorVisibility(r.hasExerciseIndicator() ? View.VISIBLE : View.GONE, r.exerciseIndicatorText());
            return ret;
        }

        /**
         * No effect in this class; PositionFlaggedColumn overrides it. Plain holders therefore
         * never change the indicator or the click target after creation.
         */
        public void setIndicatorVisibility(int visibility, String exclamation) {}

        /**
         * With an indicator present, the click target becomes clickable only if the view was shown
         * and OptionExerciseUtils.updateViewVisibility returns true. Any other visibility hides
         * the indicator and disables the click.
         */
        public void updateIndicator(int visibility, String exclamation) {
            if (indicator != null) {
                boolean clickable = false;
                if (visibility == View.VISIBLE) clickable = OptionExerciseUtils.updateViewVisibility(indicator, exclamation);
                else indicator.setVisibility(View.GONE);
                clickTarget.setClickable(clickable);
            } else clickTarget.setClickable(false);
        }

        @Override
        public void bind(ColumnModelBase row) {
            // Separator rows skip the base bind and only hide the indicator, so they never get
            // position text.
            if (row.isSeparator()) {
                setIndicatorVisibility(View.GONE, "");
            } else {
                super.bind(row);
            }
        }
    }
}
