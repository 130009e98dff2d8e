/*
 * Base renderer for text cells. It resolves a row to an OrderEntryBase via
 * RecordTextColumn2.recordOf and leaves the string to the abstract getCellText(OrderEntryBase). A
 * row without a record yields "". getTextWidth returns a colour for markets that
 * MktDataAvailability marks non-displayable and Integer.MAX_VALUE otherwise; RecordColumn treats
 * the latter as no override. Colour codes come from the record, its secondary tag and the
 * highlight state, with code 3 for non-model or sized rows.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.MktDataAvailability;
import control.OrderEntryBase;
import control.Record;

import model2.ColumnModelBase;
import model2.ModelItemBase;

/**
 * TextCell renderer class
 */
public abstract class TextCellRenderer extends ColoredTextColumn implements WidthAdjustable {
    public TextCellRenderer(View view, int size, int weight) {
        super(view, size, weight);
    }

    public boolean isHighlighted(ModelItemBase item) {
        return item.isHighlighted();
    }

    public int getTextWidth(ColumnModelBase item) {
        OrderEntryBase oeb = RecordTextColumn2.recordOf(item);
        String market = oeb != null ? oeb.getMarket() : null;
        // Integer.MAX_VALUE is the sentinel for "no colour override"; any other value is a colour
        // from BaseUIUtil.getColorForTypeOf.
        return MktDataAvailability.isNonDisplayable(market) ? BaseUIUtil.getColorForTypeOf(market, getText(item), getTextView().getContext()) : Integer.MAX_VALUE;
    }

    public abstract String getCellText(OrderEntryBase orderEntryBase);

    @Override
    public String getCellText(ColumnModelBase item) {
        // Routes through getText, so this overload also yields "" for rows without a record.
        return getText(item);
    }

    public void setBoldStyle(Record record) {
        // Italic when the record says so, otherwise normal; a null typeface selects the default
        // family.
        getTextView().setTypeface(null, (record.isItalic()) ? Typeface.ITALIC : Typeface.NORMAL);
    }

    @Override
    public void setExtraWidth(int extraWidth) {
        TextView textView = getTextView();
        // Only FixedColumnTextView takes extra width; other views ignore the call.
        if (textView instanceof FixedColumnTextView) {
            ((FixedColumnTextView) textView).extraWidth(extraWidth);
        }
    }

    public String getText(ColumnModelBase item) {
        OrderEntryBase oeb = RecordTextColumn2.recordOf(item);
        return oeb == null ? "" : getCellText(oeb);
    }

    @Override
    public int getColorCode(ColumnModelBase item) {
        // Non-model items, and items whose getSize() is true, get code 3 without looking at a
        // record.
        if (!(item instanceof ModelItemBase) || item.getSize()) {
            return 3;
        } else {
            ModelItemBase records = (ModelItemBase) item;
            // A row whose record is not made yet (a reloaded page before it subscribes) has no market data codes, as getText gives "".
            OrderEntryBase record = records.record();
            return BaseUIUtil.getOrderTypeFromRecord(record, record == null ? null : record.getSecondaryTag(), isHighlighted(records));
        }
    }
}
