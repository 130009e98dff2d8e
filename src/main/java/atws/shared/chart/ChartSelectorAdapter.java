package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.SelectionAdapter;

import resources.LayoutIds;

import utils.StringList;

/**
 * RecyclerView adapter for chart selectors (chart period or bar size).
 * Items are described by {@link ChartItem} and built once at construction
 * from a {@link utils.StringList} of tags; selection state lives in the
 * inherited {@link SelectionAdapter} model.
 */
public abstract class ChartSelectorAdapter extends SelectionAdapter {

    /* ------------------------------------------------------------------ */
    /*  Data model                                                         */
    /* ------------------------------------------------------------------ */

    /**
     * A single selectable row. Three values:
     * <ul>
     *   <li>{@link #tag()} — machine id (e.g. {@code "1d"},
     *       {@code "15min"}). Equality and selection key.</li>
     *   <li>{@link #getLabel()} — user-facing label.</li>
     *   <li>{@link #getDescription()} — content description.</li>
     * </ul>
     */
    public interface ChartItem {
        CharSequence getLabel();

        CharSequence getDescription();

        String tag();
    }

    /* ------------------------------------------------------------------ */
    /*  View holder                                                        */
    /* ------------------------------------------------------------------ */

    /**
     * Renders one item — the item view is the label {@link TextView}.
     */
    public static class ItemViewHolder extends SelectionAdapter.SelectionViewHolder {
        public final TextView label;

        public ItemViewHolder(TextView label, ChartSelectorAdapter owner) {
            super(label, owner);
            this.label = label;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Instance state                                                     */
    /* ------------------------------------------------------------------ */

    public final ChartItem[] items;
    public final LayoutInflater inflater;
    public final int layoutRes;

    /* ------------------------------------------------------------------ */
    /*  Constructors                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Builds the adapter from a list of tags using the default item layout.
     */
    public ChartSelectorAdapter(StringList tags, Context context) {
        this(tags, context, LayoutIds.chart_selector_item);
    }

    /**
     * Same as {@link #ChartSelectorAdapter(StringList, Context)} but with
     * a custom item layout id.
     */
    public ChartSelectorAdapter(StringList tags, Context context, int layoutRes) {
        // Called before inflater and layoutRes are assigned and before any subclass field
        // initializer runs, so implementations may rely only on the tags argument. A null result
        // becomes an empty array: the list shows no rows and every tag lookup returns -1.
        ChartItem[] built = createItems(tags);
        this.items = built == null ? new ChartItem[0] : built;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
    }

    /**
     * Subclasses build their item list. Called from the constructor.
     */
    public abstract ChartItem[] createItems(StringList tags);

    /* ------------------------------------------------------------------ */
    /*  Selection model adaptation                                         */
    /* ------------------------------------------------------------------ */

    @Override
    public String getItem(int position) {
        // The selection model works with tags, so selectItem and getSelectedItem deal in tag
        // strings, not ChartItem objects.
        return items[position].tag();
    }

    @Override
    public int getPosition(Object item) {
        // A non-String item throws ClassCastException. A null item gives -1 as long as every
        // item's tag is non-null.
        return indexOfTag((String) item);
    }

    /**
     * Resolves an item tag to its adapter position, or -1 when not found.
     */
    public int indexOfTag(String tag) {
        // Linear scan; with duplicate tags the first position wins.
        for (int i = 0; i < items.length; i++) {
            if (items[i].tag().equals(tag))
                return i;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /* ------------------------------------------------------------------ */
    /*  View binding                                                       */
    /* ------------------------------------------------------------------ */

    public void bindItem(ItemViewHolder holder, int position) {
        // Selection state is bound before the text.
        super.bindSelectionState(holder, position);

        ChartItem item = items[position];
        holder.label.setText(item.getLabel());
        // content description is the accessibility text, not the visual label
        holder.label.setContentDescription(item.getDescription());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout root must be a TextView or this cast fails. attachToRoot is false
        // because RecyclerView attaches the view itself.
        TextView label = (TextView) inflater.inflate(layoutRes, parent, false);
        return new ItemViewHolder(label, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders always come from onCreateViewHolder above, so this cast holds.
        bindItem((ItemViewHolder) holder, position);
    }
}
