/*
 * Defines the position-quantity column, whose cells also toggle a detail view beside the value.
 * Each holder looks up the detail view once, when the holder is created. On every update the base
 * update runs first; then describePosition picks a mark and OptionExerciseUtils sets the detail
 * view's visibility from it. For sub-positions the mark is the record's position mark; otherwise
 * it is the paper flag. The subscribed fields depend on whether position details are enabled when
 * getFieldIds is called. Cell colors always follow the sign of the cell text.
 */
package portfolio.columns;

import android.view.View;

import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtils;
import control.ConnectionController;
import control.Record;
import app.resources2.ResourceStrings;
import app.marketdata.MarketDataField;
import model2.ColumnModelBase;
import portfolio.PositionRecord;
import resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Position Column in Portfolio tables.
 */
public class PositionColumn extends PortfolioColumn {

    public static final int columnId = ResourceStrings.getInteger(ColorIds.position_column);
    public static final int pairColumnId = ResourceStrings.getInteger(ColorIds.position_pair_column);

    public static TableColumn createColumn() {
        return TableColumn.applyDefaultLayout(new PositionColumn("p.pos", columnId));
    }

    public static TableColumn createPairColumn() {
        return TableColumn.applyDefaultWidths(new PositionColumn("pp.pos", pairColumnId));
    }

    @Override
    public CellHolder createCellHolder(final View view) {
        // Found in the row view before the holder is built, then captured by the holder for use in
        // every later update.
        final View detailView = view.findViewById(ViewIds.position_detail);
        return new CellHolder(view, getKey(), getWeight()) {
            @Override
            public String getDisplayText(PositionRecord position) {
                String string = PositionColumn.this.getDisplayValue(position);
                BaseUIUtil.setContentDescriptionByMode(view, string, "POSITION_COLUMN");
                return string;
            }

            /**
             * Returns optional description for the position.
             *
             * @param position PositionRecord.
             * @return the record's position mark if position is a sub-position, otherwise the position's paper flag
             */
            public final String describePosition(PositionRecord position) {
                // Sub-positions take their mark from the underlying record; other positions use
                // the paper flag.
                if (position.isSubPosition()) {
                    Record r = position.getRecord();
                    // A sub-position with no record yields an empty mark rather than dereferencing
                    // null.
                    return r != null ? r.getPositionMark() : "";
                } else {
                    return position.getPaperFlag();
                }
            }

            @Override
            public void update(int position, ColumnModelBase columnModel) {
                // The base update runs first; the detail view then follows the mark of the same
                // row's position.
                super.update(position, columnModel);
                // Casts the column model to a position record so describePosition can read its
                // flags.
                PositionRecord pos = PortfolioColumn.asPositionRecord(columnModel);
                String mark = describePosition(pos);
                // Visibility is decided from the mark string alone, so a position whose mark is
                // empty still passes through this call.
                OptionExerciseUtils.updateViewVisibility(detailView, mark);
            }

            @Override
            public boolean isPlaceholderEnabled() {
                return true;
            }

            @Override
            public int getDefaultColor(ColumnModelBase data) {
                // The color always follows the sign of the text; for example, "-100" and "100" get
                // the sign colors for those strings. No stored color is consulted here, unlike
                // AvgPriceColumn.
                return BaseUIUtil.getSignColor(getCellText(data), getContext2());
            }

            @Override
            public boolean isAutoScaled() {
                return false;
            }

            @Override
            public boolean usesColorCodes() {
                return false;
            }
        };
    }

    @Override
    public String getValue(PositionRecord pos) {
        // The position's alternate quantity serves as this column's value.
        return pos.getAltQuantity();
    }

    @Override
    public Integer[] getFieldIds() {
        // The controller singleton is queried on each call, so the result reflects the
        // subscription manager's current setting.
        ConnectionController con = ConnectionController.getInstance();
        // With details enabled the array is {POSITION, POSITION_DETAILS}; otherwise it is
        // {POSITION} alone.
        return con.getSubscriptionManager().isPositionDetailsEnabled() ? new Integer[]{MarketDataField.POSITION, MarketDataField.POSITION_DETAILS} : new Integer[]{MarketDataField.POSITION};
    }

    @Override
    public String getRecordValue(Record r) {
        return r.position();
    }

    public PositionColumn(String id, int titleResId) {
        // Uses position_value as the value view, not column_value as most columns here do.
        super(id, titleResId, ViewIds.position_value, new String[]{ResourceStrings.getString(StringIds.position_header)});
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(StringIds.position_title);
    }

    @Override
    public int getHelpId() {
        // Points to the layout shown as help for this column.
        return LayoutIds.position_help;
    }
}
