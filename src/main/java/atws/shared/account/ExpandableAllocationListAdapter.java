/*
 * Binds the allocation chooser's items into two kinds of row. Header rows expand or collapse their
 * item on a tap, and account rows become the selection on a tap. The view type ordinal picks the
 * layout and holder, and onBindViewHolder then chooses by holder class. After release, the shared
 * m_released flag turns every row's tap into a no-op, so rows still on screen stop reacting.
 */
package atws.shared.account;

import account.Account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PrivacyUtil;

import java.util.List;

import atws.app.R;

/**
 * The rows of the allocation chooser: a header per allocation type (tap to expand or collapse),
 * the accounts under it (tap to choose), and a loading row for sub-accounts not loaded yet.
 */
public class ExpandableAllocationListAdapter extends ExpandableAllocationAdapter {

    /**
     * When true, account names are masked while the hosting activity is in privacy mode.
     */
    public final boolean respectPrivacyMode;
    private boolean m_released;

    public ExpandableAllocationListAdapter(List<? extends ExpandableAllocationBaseItem> items, Account account, Runnable refreshCallback,
                                           List<String> accountFilterList, boolean respectPrivacyMode) {
        super(items, account, refreshCallback, accountFilterList, true);
        this.respectPrivacyMode = respectPrivacyMode;
    }

    /** The holder of an account row; subclasses give their own. */
    public AllocationViewHolder createViewHolder(View v) {
        return new AllocationViewHolder(v);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the CHILD item type gets an account row; any other type gets the header layout.
        if (viewType == ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD.ordinal()) {
            return createViewHolder(inflater.inflate(R.layout.allocation_account_row, parent, false));
        }
        return new HeaderViewHolder(inflater.inflate(R.layout.allocation_group_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExpandableAllocationBaseItem item = getItemAt(position);
        // A holder made by createViewHolder, including a subclass's, takes the account branch, and
        // its item is bound as an AccountAllocationItem.
        if (holder instanceof AllocationViewHolder) {
            ((AllocationViewHolder) holder).bind((AccountAllocationItem) item, respectPrivacyMode);
        } else {
            ((HeaderViewHolder) holder).bind(item);
        }
    }

    /** The dialog closed: taps on rows still shown do nothing from now on. */
    public void release() {
        m_released = true;
        setSelectionListener(null);
    }

    public boolean isReleased() {
        return m_released;
    }

    private void toggle(ExpandableAllocationBaseItem item) {
        // Items that cannot expand ignore the tap.
        if (item.isExpandable()) {
            item.setExpanded(!item.isExpanded());
            notifyDataSetChanged();
        }
    }

    /** A row of a header (the allocation type) or of sub-accounts being loaded. */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        private final int m_basePaddingLeft;

        public HeaderViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.allocation_row_text);
            // Keeps the layout's own left padding as the indent unit, because bind overwrites the
            // view's padding each time.
            m_basePaddingLeft = v.getPaddingLeft();
        }

        public void bind(final ExpandableAllocationBaseItem item) {
            String text = item instanceof AllocationItem
                    ? ((AllocationItem) item).getAllocationDetails().getAllocationType().name()
                    : item.getKey();
            // An expandable row gets a down-pointing triangle when expanded and a right-pointing
            // one when collapsed; other rows get no marker.
            title.setText((item.isExpandable() ? (item.isExpanded() ? "\u25BE " : "\u25B8 ") : "") + text);
            // The indent grows with level: with a base of 16 px, level 0 gets 16 px and level 1
            // gets 32 px.
            itemView.setPadding(item.getLevel() * m_basePaddingLeft + m_basePaddingLeft, itemView.getPaddingTop(),
                    itemView.getPaddingRight(), itemView.getPaddingBottom());
            itemView.setOnClickListener(v -> {
                if (!m_released) {
                    toggle(item);
                }
            });
        }
    }

    /** An account row: its name (masked in privacy mode when asked), marked when selected. */
    public class AllocationViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public AllocationViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.allocation_row_text);
        }

        public void bind(final AccountAllocationItem item, boolean respectPrivacy) {
            Account account = item.getAccount();
            String text = account != null ? account.displayName() : "";
            // Masking needs both the adapter's flag and privacy mode on the activity found from
            // the row's context.
            boolean masked = respectPrivacy && PrivacyUtil.isPrivacyMode(BaseUIUtil.findActivity(itemView.getContext()));
            if (name != null) {
                name.setText(masked ? PrivacyDisplayMode.MASK.getFormattedText(text) : text);
            }
            itemView.setActivated(item.equals(getSelectedItem()));
            // The indent is twice the top padding per level, with at least one level: a top
            // padding of 8 px gives 16 px at levels 0 and 1, and 32 px at level 2.
            itemView.setPadding(Math.max(1, item.getLevel()) * 2 * itemView.getPaddingTop(), itemView.getPaddingTop(),
                    itemView.getPaddingRight(), itemView.getPaddingBottom());
            itemView.setOnClickListener(v -> {
                // Taps are ignored after release or while the adapter is not selectable.
                if (!m_released && isSelectable()) {
                    onClick(v, item);
                }
            });
        }

        /** Choosing the row's account; the dialog closes on it. */
        public void onClick(View v, AccountAllocationItem item) {
            setSelectedItem(item);
            // Redraws every row so the previously selected row loses its activated state.
            notifyDataSetChanged();
        }
    }
}
