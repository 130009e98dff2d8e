package atws.shared.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.marketdata.MarketDataField;
import app.resources2.ResourceStrings;
import atws.app.R;
import control.Record;

/**
 * The market data rows under the price panel (ScrollablePricePanel): a label and the value of each
 * field, from the record that the panel shows. A tap on a row goes to the click listener.
 */
public class MarketDataAdapter extends RecyclerView.Adapter<MarketDataAdapter.RowHolder> {

    /** The fields of the rows, in their order: open, high, low, close and volume. */
    private static final List<Integer> FIELDS = Arrays.asList(MarketDataField.OPEN_PRICE, MarketDataField.HIGH,
            MarketDataField.LOW, MarketDataField.CLOSE_PRICE, MarketDataField.VOLUME);
    private static final int[] LABELS = {R.string.OPEN, R.string.HIGH, R.string.LOW, R.string.CLOSE, R.string.volume_title};

    private final LayoutInflater m_inflater;
    private final String[] m_values = new String[FIELDS.size()];
    private View.OnClickListener m_clickListener;

    public MarketDataAdapter(Context context) {
        m_inflater = LayoutInflater.from(context);
    }

    public void setClickListener(View.OnClickListener listener) {
        m_clickListener = listener;
    }

    /** The fields that the rows show, for the record's subscription. */
    public List getMarketDataFields() {
        return new ArrayList<>(FIELDS);
    }

    /** Takes the values of the record; a null record empties the rows. */
    public void updateFromRecord(Record record) {
        String[] values = record == null ? new String[FIELDS.size()]
                : new String[]{record.openPrice(), record.high(), record.low(), record.close(), record.volume()};
        System.arraycopy(values, 0, m_values, 0, m_values.length);
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(m_inflater.inflate(R.layout.market_data_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.label.setText(ResourceStrings.getString(LABELS[position]));
        holder.value.setText(m_values[position] == null ? "" : m_values[position]);
        holder.itemView.setOnClickListener(m_clickListener);
    }

    @Override
    public int getItemCount() {
        return FIELDS.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        RowHolder(View view) {
            super(view);
            label = view.findViewById(R.id.market_data_label);
            value = view.findViewById(R.id.market_data_value);
        }
    }
}
