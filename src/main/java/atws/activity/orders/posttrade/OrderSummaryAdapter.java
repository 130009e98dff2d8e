/*
 * Renders post-trade summary sections in a RecyclerView, one vertical LinearLayout per section,
 * built in code rather than inflated. submitList diffs the new sections against the old ones by
 * key and by equality. Each bind clears the holder's layout and rebuilds its title line and its
 * label/value lines from the section.
 */
package atws.activity.orders.posttrade;

import android.content.Context;
import android.graphics.Typeface;
import kotlin.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import text.StringUtils;

import atws.shared.util.BaseUIUtil;

/**
 * Shows the order summary sections after a trade: per section a bold title line (title and
 * subtitle) and one line per label and value.
 */
public class OrderSummaryAdapter extends ListAdapter<PostTradeSummarySection, OrderSummaryAdapter.SectionHolder> {

    /**
     * Sections are the same item when their keys match. Their contents are the same when
     * PostTradeSummarySection.equals finds key, title, subtitle and rows all equal.
     */
    private static final DiffUtil.ItemCallback<PostTradeSummarySection> DIFF = new DiffUtil.ItemCallback<PostTradeSummarySection>() {
        @Override
        public boolean areItemsTheSame(@NonNull PostTradeSummarySection oldItem, @NonNull PostTradeSummarySection newItem) {
            return StringUtils.equals(oldItem.getKey(), newItem.getKey());
        }

        @Override
        public boolean areContentsTheSame(@NonNull PostTradeSummarySection oldItem, @NonNull PostTradeSummarySection newItem) {
            return oldItem.equals(newItem);
        }
    };

    public OrderSummaryAdapter() {
        super(DIFF);
    }

    @NonNull
    @Override
    public SectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each holder owns one empty vertical container, and bind fills in its children.
        LinearLayout root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The container is full width and as tall as the section's lines.
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adds 8 dp at top and bottom, converted to pixels for this screen.
        int padding = BaseUIUtil.dpToPx(8);
        root.setPadding(0, padding, 0, padding);
        return new SectionHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull SectionHolder holder, int position) {
        holder.bind(getItem(position));
    }

    public static class SectionHolder extends RecyclerView.ViewHolder {

        private final LinearLayout m_root;

        SectionHolder(LinearLayout root) {
            super(root);
            m_root = root;
        }

        void bind(PostTradeSummarySection section) {
            // Drops the previous section's views, since holders are reused.
            m_root.removeAllViews();
            Context context = m_root.getContext();
            String title = section.getTitle();
            String subtitle = section.getSubtitle();
            // The title line is left out only when both title and subtitle are empty.
            if (StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(subtitle)) {
                TextView titleView = new TextView(context);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                // Title "A" and subtitle "B" give "A B"; an empty title gives "B"; an empty
                // subtitle gives "A".
                titleView.setText(StringUtils.isNotEmpty(subtitle) ? (StringUtils.isNotEmpty(title) ? title + " " : "") + subtitle : title);
                m_root.addView(titleView);
            }
            for (Pair<String, String> row : section.getRows()) {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                TextView label = new TextView(context);
                label.setText(row.getFirst());
                TextView value = new TextView(context);
                value.setText(row.getSecond());
                value.setGravity(Gravity.END);
                // Width 0 with weight 1 on both views splits the line into equal halves, with the
                // label on the left and the value aligned to the right.
                line.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                line.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                m_root.addView(line);
            }
        }
    }
}
