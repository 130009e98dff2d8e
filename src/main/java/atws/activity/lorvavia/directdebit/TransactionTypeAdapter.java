/*
 * Lists two fixed transaction types, each with a single-bit flag (1 and 2) and a label taken from
 * resource strings. It converts between the adapter's selected positions and a bitset of those
 * flags. getSelectionFlags ORs together the flags of the selected items, and setSelectionFlags
 * maps each set bit back to the position of the type that carries it, then selects those
 * positions. Every row uses one holder that shows the label in a single text view.
 */
package atws.activity.lorvavia.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;
import atws.shared.ui.BindableAdapter;
import atws.shared.ui.SelectionAdapter;

import java.util.Arrays;
import java.util.List;

import app.resources2.ResourceStrings;
import utils.Logger2;

public class TransactionTypeAdapter extends BindableAdapter {
    public final LayoutInflater inflater;
    /**
     * Array index equals list position. The flags must be distinct single bits for the bitset
     * conversions to hold.
     */
    public final TransactionType[] types = new TransactionType[2];

    public TransactionTypeAdapter(Context context) {
        super(1, 2);
        // Flag 1 sits at position 0 and flag 2 at position 1.
        types[0] = new TransactionType(1, ResourceStrings.getString(R.string.LORVAVIA_DIRECTDEBIT_TITLE));
        types[1] = new TransactionType(2, ResourceStrings.getString(R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getPosition(Object object) {
        // An object that is not a TransactionType throws ClassCastException.
        return indexOf((TransactionType) object);
    }

    @Override
    public int getItemCount() {
        return types.length;
    }

    @Override
    public TransactionType getItem(int position) {
        return types[position];
    }

    /**
     * Matches by flag rather than by identity, so any TransactionType carrying flag 2 maps to
     * position 1. A null or unmatched type gives -1.
     */
    public int indexOf(TransactionType type) {
        if (type != null) {
            for (int i = 0; i < types.length; i++) {
                if (types[i].flag == type.flag) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return bitset of type codes
     */
    public int getSelectionFlags() {
        // A null selection produces 0 and a warning. For example, with both types selected the
        // result is 1 | 2 = 3.
        final List selectedItems = getSelectedItems();
        int result = 0;
        if (selectedItems != null) {
            for (Object item : selectedItems) {
                TransactionType type = (TransactionType) item;
                result |= type.flag;
            }
        } else {
            LorvaViaActivity.LOG.warning("TransactionTypeAdapter.getSelectionFlags() is called while nothing selected. It should not happen.");
        }
        return result;
    }

    @Override
    public TransactionTypeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TransactionTypeViewHolder(parent, inflater, this);
    }

    /**
     * @param selectedTypeFlags TransactionType flags
     */
    public void setSelectionFlags(final int selectedTypeFlags) {
        // A flags value of 0 passes null to selectPositions.
        int[] selected = null;
        if (selectedTypeFlags != 0) {
            // Each set bit can match at most one type, so the bit count is an upper bound on the
            // selected positions. For example, 3 gives 2.
            final int bitCount = Integer.bitCount(selectedTypeFlags); // no zero flags
            selected = new int[bitCount];
            int p = bitCount;
            // Walking backwards fills the array from its end, which leaves the positions in
            // ascending order.
            for (int i = types.length - 1; i >= 0; i--) {
                if ((types[i].flag & selectedTypeFlags) != 0) {
                    selected[--p] = i;
                }
            }
            // A remaining p above 0 means some bits matched no type. For example, 5 (bits 1 and 4)
            // has a bit count of 2, but only position 0 is filled, at index 1. That leaves p = 1,
            // and the copy keeps {0}.
            if (p > 0) {
                // keep only the filled tail of the array
                selected = Arrays.copyOfRange(selected, p, bitCount);
                Logger2.warning("SelectedTypeFlags set to TransactionTypeAdapter contained bit(s) without relevant transaction type(s). Something is no ok.");
            }
        }
        selectPositions(selected);
    }

    public static class TransactionType {
        /**
         * A single bit that takes part in the bitset arithmetic of the adapter.
         */
        public final int flag;
        public final String label;

        public TransactionType(int flag, String label) {
            this.flag = flag;
            this.label = label;
        }
    }

    public static class TransactionTypeViewHolder extends BindableViewHolder {
        public final TextView labelView;

        public TransactionTypeViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter owner) {
            super(inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false), owner);
            // The root of the inflated layout is itself the TextView that shows the label.
            labelView = (TextView) itemView;
        }

        @Override
        public void bindItem(Object itemData) {
            bindType((TransactionType) itemData);
        }

        public void bindType(TransactionType type) {
            labelView.setText(type.label);
        }
    }
}
