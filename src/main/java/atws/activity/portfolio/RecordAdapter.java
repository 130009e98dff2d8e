/*
 * Adapts the records of a RecurringPortfolioSubscription to a selectable RecyclerView. Count,
 * items and positions are fetched from the subscription on each call. A bind applies the selection
 * state first and then hands the record to its holder. The holder draws a coloured direction arrow
 * and the signed change, sets a status label, and leaves the remaining views to bindDetails in
 * subclasses. updateFromRecord refreshes one row, found by looking the record up in the list.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.tradelaunchpad.TradeRecordFormatter;
import atws.app.R;
import atws.shared.ui.SelectionAdapter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.resources2.ResourceStrings;

import text.StringUtils;

public abstract class RecordAdapter extends SelectionAdapter {

    public final RecurringPortfolioSubscription model;
    public final LayoutInflater inflater;

    public RecordAdapter(RecurringPortfolioSubscription model, Context ctx) {
        super(0,0);
        this.model = model;
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getPosition(Object item) {
        // Items must be Record instances. The lookup uses the list's indexOf, which relies on
        // equals and gives -1 when the record is absent.
        return indexOfRecord((Record)item);
    }

    @Override
    public int getItemCount() {
        return model.getRecords().size();
    }

    @Override
    public Record getItem(int position) {
        return model.getRecords().get(position);
    }

    public int indexOfRecord(Record record) {
        return model.getRecords().indexOf(record);
    }

    public void bindRecordViewHolder(RecordViewHolder holder, int position) {
        super.bindSelectionState(holder, position);
        Record tr = model.getRecords().get(position);
        holder.bind(tr);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created for this adapter is expected to be a RecordViewHolder; any other
        // type throws ClassCastException.
        bindRecordViewHolder((RecordViewHolder) holder, position);
    }

    public void updateFromRecord(Record record) {
        int position = indexOfRecord(record);
        // Records not in the list are ignored, so position -1 is never passed to
        // notifyItemChanged.
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public abstract static class RecordViewHolder extends SelectionViewHolder {

        public final TextView symbolView;
        public final TextView changeView;
        public final View arrow;
        public final TriangleDrawable arrowDrawable;
        public final int positiveColor;
        public final int negativeColor;
        public final int backgroundColor;
        public final TextView extPosHolder;

        public RecordViewHolder(View row, SelectionAdapter adapter) {
            super(row, adapter);
            arrow = row.findViewById(R.id.arrow);
            arrowDrawable = new TriangleDrawable();
            // The arrow view is optional. It starts INVISIBLE rather than GONE, so its space is
            // reserved before any change is known.
            if (arrow != null) {
                arrow.setBackground(arrowDrawable);
                arrow.setVisibility(View.INVISIBLE);
            }

            symbolView = row.findViewById(R.id.symbol);
            changeView = row.findViewById(R.id.change);
            positiveColor = BaseUIUtil.resolveColor(row.getContext(), R.attr.positive);
            negativeColor = BaseUIUtil.resolveColor(row.getContext(), R.attr.negative);
            backgroundColor = ResourceStrings.getColor(R.color.transparent_black);
            extPosHolder = row.findViewById(R.id.ext_pos_holder);
        }

        public String getChangeText(Record r) {
            return TradeRecordFormatter.formatWithSign(r);
        }

        public void bind(Record record) {
            // Any change that isNegative reports as not negative gets a north arrow in the
            // positive colour. The arrow is visible only when the change text is non-empty.
            boolean isNegative = BaseUIUtil.isNegative(record.getChange());

            if (arrow != null) {
                BaseUIUtil.setVisibleOrInvisible(arrow, StringUtils.isNotEmpty(record.getChange()));
                if (!isNegative) {
                    arrowDrawable.setColor(positiveColor);
                    arrowDrawable.setDirection(TriangleDrawable.Direction.NORTH);
                } else {
                    arrowDrawable.setColor(negativeColor);
                    arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
                }
                // Forces a redraw so that the new colour and direction appear even if the view was
                // already showing the drawable.
                arrowDrawable.invalidateSelf();
            }

            changeView.setText(getChangeText(record));
            // The text colour depends on both the record type and the change value, not on the
            // sign alone.
            changeView.setTextColor(BaseUIUtil.getColorForTypeOf(record.getType(), record.getChange(), itemView.getContext()));
            BaseUIUtil.setStatusLabel(extPosHolder, record.getStatusText());
            bindDetails(record);
        }

        public abstract void bindDetails(Record record);
    }
}
