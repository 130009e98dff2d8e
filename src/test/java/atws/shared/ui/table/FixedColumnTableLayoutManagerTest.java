/*
 * Tests a RecyclerView layout manager that scrolls table rows sideways while the first child of
 * each row stays put. The adapter builds each row as a fixed part of width FIXED and a scroll part
 * that lays out CELLS cells of CELL width, more than fits. The manager must give the scroll part
 * of each row one shared horizontal offset, clamped to the hidden width, and report the scroll
 * state to its listener. Row 1 has its fixed column disabled and acts as a full width row. The
 * helpers find a row's parts by child index, so they rely on the adapter adding the fixed part
 * first.
 */
package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A table with a fixed first column: sideways scrolling moves the scroll part of every row by the
 * same offset, within what the widest row hides, and leaves the fixed column and full width rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedColumnTableLayoutManagerTest {

    /**
     * With a 400 wide table and a 100 wide fixed column the scroll part is 300 wide and holds 3
     * cells of 200, so 600 - 300 = 300 pixels can be scrolled.
     */
    private static final int FIXED = 100;
    private static final int CELL = 200;
    private static final int CELLS = 3;
    private static final int TABLE_WIDTH = 400;

    private RecyclerView m_table;
    private FixedColumnTableLayoutManager m_manager;
    /**
     * Each value the manager passes to its horizontal scroll listener: TRUE is expected after a
     * sideways scroll and FALSE after resetScrollState.
     */
    private final List<Boolean> m_hScrollEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_table = new RecyclerView(activity);
        m_manager = new FixedColumnTableLayoutManager(activity, FIXED);
        m_manager.setHScrollListener(m_hScrollEvents::add);
        m_table.setLayoutManager(m_manager);
        m_table.setAdapter(new RowAdapter());
        activity.setContentView(m_table);
        // The table is measured and laid out by hand so that rows are created and
        // findViewByPosition can return them before any assertion.
        m_table.measure(View.MeasureSpec.makeMeasureSpec(TABLE_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        m_table.layout(0, 0, TABLE_WIDTH, 600);
    }

    @Test
    public void rowsScrollSidewaysTogetherWithinTheHiddenWidth() {
        // More than one row must be on screen for the shared offset to be compared across rows 0
        // and 2.
        assertTrue(m_manager.getVisibleRowCount() > 1);
        assertTrue(m_manager.canScrollHorizontally());

        m_table.scrollBy(120, 0);
        assertEquals(120, scrollOfRow(0));
        assertEquals(120, scrollOfRow(2));
        assertEquals(0, fixedPart(0).getScrollX());
        // Row 1 has its fixed column disabled, so its scroll part stays at 0 while the other rows
        // move by 120.
        assertEquals(0, scrollOfRow(1)); // a full width row does not scroll
        assertEquals(Boolean.TRUE, m_hScrollEvents.get(0));

        // The scroll part is 300 wide and holds 600 of cells: 300 can be scrolled, no more.
        m_table.scrollBy(10000, 0);
        assertEquals(CELL * CELLS - (TABLE_WIDTH - FIXED), scrollOfRow(0));
        m_table.scrollBy(-10000, 0);
        assertEquals(0, scrollOfRow(0));

        m_manager.resetScrollState();
        assertEquals(Boolean.FALSE, m_hScrollEvents.get(m_hScrollEvents.size() - 1));
    }

    @Test
    public void lockedDirectionsAndInactivePagesDoNotScroll() {
        // With horizontal scrolling disabled, a sideways scrollBy leaves the offset at 0.
        m_manager.setHorizontalScrollEnabled(false);
        assertFalse(m_manager.canScrollHorizontally());
        m_table.scrollBy(120, 0);
        assertEquals(0, scrollOfRow(0));

        m_manager.setScrollEnabled(true);
        // An inactive manager refuses both directions even though scrolling is enabled; making it
        // active again brings vertical scrolling back.
        m_manager.setActive(false);
        assertFalse(m_manager.canScrollHorizontally());
        assertFalse(m_manager.canScrollVertically());
        m_manager.setActive(true);
        assertTrue(m_manager.canScrollVertically());
    }

    private View rowView(int position) {
        return m_manager.findViewByPosition(position);
    }

    private View fixedPart(int position) {
        return ((ViewGroup) rowView(position)).getChildAt(0);
    }

    private int scrollOfRow(int position) {
        // Child 1 of a row is its scroll part, and its scrollX is the offset the manager applied.
        return ((ViewGroup) rowView(position)).getChildAt(1).getScrollX();
    }

    /** Rows of a fixed cell and a scroll part of three cells; row 1 is a full width row. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FixedColumnRowLayout row = new FixedColumnRowLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            TextView fixed = new TextView(parent.getContext());
            FixedColumnRowLayout.setupFixedPart(fixed);
            row.addView(fixed, new LinearLayout.LayoutParams(FIXED, 50));
            // The scroll part lays out its own cells: each gets exactly CELL width at i * CELL, so
            // three cells span 600 pixels inside a 300 wide part, and that overflow is what
            // scrollX reveals.
            LinearLayout scroll = new LinearLayout(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Children keep their full widths even when they don't fit.
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).measure(View.MeasureSpec.makeMeasureSpec(CELL, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                    // The part itself takes the width it is given, not the sum of its cells, so
                    // the cells overflow it.
                    setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
                }

                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).layout(i * CELL, 0, (i + 1) * CELL, b - t);
                    }
                }
            };
            FixedColumnRowLayout.setupScrollPart(scroll);
            for (int i = 0; i < CELLS; i++) {
                scroll.addView(new TextView(parent.getContext()));
            }
            // The scroll part gets the table width less the fixed column, 300, which sets the
            // expected maximum offset of 300.
            row.addView(scroll, new LinearLayout.LayoutParams(TABLE_WIDTH - FIXED, 50));
            if (viewType == 1) {
                row.setFixedColumnEnabled(false);
            }
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 1 uses view type 1, which onCreateViewHolder turns into a full width
            // row.
            return position == 1 ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }
}
