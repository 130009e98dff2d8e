/*
 * Feeds a RecyclerView with the entries of a P&L computation result. setItems wraps each entry in
 * a ComputationItem and reloads the whole list. getItemViewType maps each item to 0 for headers, 1
 * for warnings and 2 for detailed or valued rows. onCreateViewHolder turns that number into the
 * matching holder, each with its own layout. onBindViewHolder passes the wrapped entry to the
 * holder's bind, which fills the label and, for type 2, the value.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import app.contracts.PnlComputationResult;
import text.StringUtils;

public class ContractDetailsAdapter extends RecyclerView.Adapter {

    public final LayoutInflater inflater;
    /**
     * Holds only ComputationItem objects. Because the list is raw, getItemViewType and bindRow
     * cast each element back.
     */
    public final List items = new ArrayList<>();

    public ContractDetailsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Every flag forwards to the entry, so a row's view type follows the entry's flags at the
     * moment getItemViewType asks.
     */
    public static class ComputationItem {
        public final PnlComputationResult.Entry data;

        public ComputationItem(PnlComputationResult.Entry data) {
            this.data = data;
        }

        public PnlComputationResult.Entry getData() {
            return data;
        }

        public boolean isHeader() {
            return data.isHeader();
        }

        public boolean isWarning() {
            return data.isWarning();
        }

        public boolean isDetailed() {
            return data.isDetailed();
        }

        public boolean isValued() {
            return data.isValued();
        }
    }


    /**
     * label and value are looked up in every layout; value is null when the layout has no view
     * with that id. Only DefaultViewHolder writes to value.
     */
    public abstract static class ComputationViewHolder extends RecyclerView.ViewHolder {
        public final TextView label;
        public final TextView value;

        public ComputationViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.label);
            value = view.findViewById(R.id.value);
        }

        public abstract void bind(PnlComputationResult.Entry data);
    }

    public static class HeaderViewHolder extends ComputationViewHolder {

        public HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_header, parent, false));
        }

        @Override
        public void bind(PnlComputationResult.Entry data) {
            label.setText(data.getLabel());
        }
    }

    public static class WarningViewHolder extends ComputationViewHolder {

        public WarningViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_warning, parent, false));
        }

        @Override
        public void bind(PnlComputationResult.Entry data) {
            label.setText(data.getLabel());
        }
    }

    public static class DefaultViewHolder extends ComputationViewHolder {

        public DefaultViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pnl_computation_list_default, parent, false));
        }

        @Override
        public void bind(PnlComputationResult.Entry data) {
            label.setText(data.getLabel());
            // The value view is cleared when the value is empty.
            String valueString = data.getValue();
            if (StringUtils.isNotEmpty(valueString)) {
                value.setText(BaseUIUtil.wrapLtr(valueString));
            } else {
                // Clearing matters because holders are recycled: without it, a reused row would
                // keep the previous entry's value.
                value.setText("");
            }
        }
    }

    /**
     * viewType is the number from getItemViewType. An entry that is neither header, warning,
     * detailed nor valued gets -1, which reaches the default branch and throws.
     */
    @Override public ComputationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(inflater, parent);

            case 1:
                return new WarningViewHolder(inflater, parent);

            case 2:
                return new DefaultViewHolder(inflater, parent);

            default:
                throw new IllegalArgumentException("View type of " + viewType + " is not supported.");
        }
    }

    public void bindRow(ComputationViewHolder holder, int i) {
        holder.bind(((ComputationItem) items.get(i)).getData());
    }

    /**
     * Every element must be a PnlComputationResult.Entry, or the loop fails with
     * ClassCastException. An empty list clears the view.
     */
    public void setItems(List data) {
        items.clear();
        for (PnlComputationResult.Entry val : (List<PnlComputationResult.Entry>) data) {
            items.add(new ComputationItem(val));
        }
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order, so an entry flagged both header and warning shows as a header.
        // For example, header false, warning false and valued true gives 2.
        ComputationItem item = (ComputationItem) items.get(position);
        if (item.isHeader()) {
            return 0;
        } else if (item.isWarning()) {
            return 1;
        } else if (item.isDetailed() || item.isValued()) {
            return 2;
        } else {
            return -1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ComputationViewHolder) holder, position);
    }
}
