package partitioned;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Record;

/**
 * The position part of an expanded quote row: while positions are shown partitioned, a line with
 * the record's position and market value under the row; hidden for a record without a position
 * or for none.
 */
public class PartitionedInfoView {

    private final TextView m_text;

    public PartitionedInfoView(LayoutInflater inflater, View rowView) {
        m_text = new TextView(inflater.getContext());
        m_text.setVisibility(View.GONE);
        if (rowView instanceof ViewGroup) {
            ((ViewGroup) rowView).addView(m_text);
        }
    }

    /** Shows the record's position (null clears). */
    public void update(Record record) {
        String position = record != null && PartitionedSupport.isEnabled() ? record.position() : null;
        if (position == null || position.isEmpty()) {
            m_text.setText("");
            m_text.setVisibility(View.GONE);
            return;
        }
        String value = record.getMarketValue();
        m_text.setText(value != null && !value.isEmpty() ? position + " / " + value : position);
        m_text.setVisibility(View.VISIBLE);
    }
}
