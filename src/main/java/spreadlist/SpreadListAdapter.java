/*
 * Flattens the groups into m_visible, the list the RecyclerView shows, and rebuilds it whenever a
 * group is expanded or collapsed. Which groups are expanded and which conid is chosen live in the
 * shared SpreadUiState, so the constructor copies the saved expansion into the group rows before
 * the first rebuild. Clicks come back through toggle and choose, which update that state, redraw
 * every row and call the Listener.
 */
package spreadlist;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import spreadtable.SpreadElementRow;
import spreadtable.SpreadGroupRow;
import spreadtable.SpreadRow;
import spreadtable.SpreadTimestampRow;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The future spreads list: one row per group; an expanded group shows each of its timestamps followed
 * by its active, then its inactive spreads. A tap on a group expands or collapses it, a tap on an
 * active spread chooses it.
 */
public class SpreadListAdapter extends RecyclerView.Adapter<SpreadListAdapter.RowHolder> {

    public interface Listener {
        void scrollTo(int position);

        boolean supportsWideScreen();

        SpreadUiState getUIState();

        void onContractChosen(SpreadContract contract);
    }

    /**
     * Top-level rows; the expanded positions kept in SpreadUiState are indices into this list.
     */
    private final List m_groups;
    private final Listener m_listener;
    private final SpreadUiState m_state;
    /**
     * The rows on screen, in display order; every adapter position indexes into this list.
     */
    private final List<Object> m_visible = new ArrayList<>();

    public SpreadListAdapter(List<SpreadContract> groups, Listener listener, SpreadUiState state) {
        m_groups = groups;
        m_listener = listener;
        m_state = state;
        // Restores expansion by position, so a state saved from a list of the same shape
        // re-expands the same groups.
        for (int i = 0; i < m_groups.size(); i++) {
            Object row = m_groups.get(i);
            if (row instanceof SpreadGroupRow) {
                ((SpreadGroupRow) row).setExpanded(state.isExpanded(i));
            }
        }
        // Must come after the restore loop, else m_visible would be built with every group
        // collapsed.
        rebuild();
    }

    private void rebuild() {
        m_visible.clear();
        for (Object row : m_groups) {
            m_visible.add(row);
            // Children appear only under an expanded group; each timestamp row is followed by its
            // active, then its inactive element rows, while any other child adds nothing beneath
            // it.
            if (row instanceof SpreadGroupRow && ((SpreadGroupRow) row).isExpanded()) {
                for (Object child : ((SpreadGroupRow) row).getChildren()) {
                    m_visible.add(child);
                    if (child instanceof SpreadTimestampRow) {
                        m_visible.addAll(((SpreadTimestampRow) child).getActive());
                        m_visible.addAll(((SpreadTimestampRow) child).getInactive());
                    }
                }
            }
        }
    }

    /** Forgets the chosen spread. */
    public void clearSelection() {
        // Redraws all rows so the bold, selected look leaves the row that had it.
        m_state.setSelectedConid(null);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return m_visible.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = m_visible.get(position);
        // Anything that is not a SpreadRow gets the element type.
        return row instanceof SpreadRow ? ((SpreadRow) row).getType() : SpreadRow.TYPE_ELEMENT;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Padding in pixels: 16 or 12 dp scaled by the density, e.g. 12 dp at density 2 gives 24.
        int pad = (int) (parent.getResources().getDisplayMetrics().density * (m_listener.supportsWideScreen() ? 16 : 12));
        // The left indent grows with the view type: with pad 24, groups get 24, timestamps 48 and
        // elements 72.
        view.setPadding(pad * (viewType + 1), pad, pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Object row = m_visible.get(position);
        TextView view = holder.m_text;
        // Holders are reused, so the click listener, enabled state, alpha and typeface left by a
        // previous row are reset first.
        view.setOnClickListener(null);
        view.setEnabled(true);
        view.setAlpha(1f);
        view.setTypeface(null, Typeface.NORMAL);
        if (row instanceof SpreadGroupRow) {
            SpreadGroupRow group = (SpreadGroupRow) row;
            // A down or right triangle marks the group as expanded or collapsed, followed by its
            // items joined with slashes.
            view.setText((group.isExpanded() ? "\u25BE " : "\u25B8 ") + join(group.getGroup().getItems()));
            view.setTypeface(null, Typeface.BOLD);
            view.setOnClickListener(v -> toggle(group));
        } else if (row instanceof SpreadTimestampRow) {
            Long time = ((SpreadTimestampRow) row).getTimestamp().getTime();
            // A null time shows no date.
            view.setText(time == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time)));
        } else if (row instanceof SpreadElementRow) {
            SpreadElementRow element = (SpreadElementRow) row;
            view.setText(label(element));
            // A row with a null conid never counts as selected.
            boolean selected = element.getConid() != null && element.getConid().equals(m_state.getSelectedConid());
            view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            view.setSelected(selected);
            // Inactive rows get no click listener, because it was cleared above; they are disabled
            // and faded to half opacity.
            if (element.isActive()) {
                view.setOnClickListener(v -> choose(element));
            } else {
                view.setEnabled(false);
                view.setAlpha(0.5f);
            }
        }
    }

    private void toggle(SpreadGroupRow group) {
        int index = m_groups.indexOf(group);
        group.setExpanded(!group.isExpanded());
        // Keyed by the group's index in m_groups, the same index the constructor reads back.
        m_state.setExpanded(index, group.isExpanded());
        // Rebuild before notifying, so the new item count and rows are in place when the list
        // redraws.
        rebuild();
        notifyDataSetChanged();
        if (group.isExpanded()) {
            // Scrolls down by the group's child count, e.g. a group at position 3 with 2
            // timestamps scrolls to 5; the element rows under those timestamps are not counted.
            m_listener.scrollTo(m_visible.indexOf(group) + group.getChildren().size());
        }
    }

    private void choose(SpreadElementRow element) {
        // The conid is stored before the redraw, so the chosen row binds bold; the listener is
        // told last.
        m_state.setSelectedConid(element.getConid());
        notifyDataSetChanged();
        m_listener.onContractChosen(element);
    }

    private static String label(SpreadContract contract) {
        // Uses the description when it is not empty, else the date range "first - last" in medium
        // date format.
        if (contract.getDescription() != null && !contract.getDescription().isEmpty()) {
            return contract.getDescription();
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(contract.getFirstDate()) + " - " + format.format(contract.getLastDate());
    }

    private static String join(List items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator goes only between items, so ["A", "B"] gives "A / B" and an empty list
            // gives no text.
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Holds the row's TextView, the only view each row has.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView m_text;

        RowHolder(TextView view) {
            super(view);
            m_text = view;
        }
    }
}
