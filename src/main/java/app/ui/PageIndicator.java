package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.app.R;

/**
 * Shows and manages simple page indicator which looks like dots/ round balls.
 * Externally it may look like this (for 5 pages):
 *
 * . . O . .
 *
 */
public abstract class PageIndicator {
    /**
     * The activity's layout must contain page_indicator, next_page and prev_page views, or the
     * constructor fails on lookup.
     */
    public final Activity activity;

    /**
     * Holds indicator container
     */
    public ViewGroup container;

    /**
     * Holds currently visible page number.
     */
    public int currentPage = -1;
    /**
     * Determines how many dots we need to draw.
     */
    public int pageCount = -1;

    public PageListener listener;

    public PageIndicator(Activity activity, PageListener listener) {
        this.activity = activity;
        this.listener = listener;
        container = (ViewGroup)activity.findViewById(R.id.page_indicator);

        activity.findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener field at click time, so a listener assigned later is used.
                PageIndicator.this.listener.showNextPage();
            }
        });
        activity.findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageIndicator.this.listener.showPrevPage();
            }
        });
    }

    /**
     * Update indicator with new data:
     * actual page and total page count
     */
    public void updatePages(int page, int pageCount) {
        // A repeated call with the same values keeps the existing dots and their listeners.
        if (page == currentPage && pageCount == this.pageCount) {
            // no update tiles if page numbers are not changed.
            return;
        }
        currentPage = page;
        this.pageCount = pageCount;

        // All dots are rebuilt. A page outside 0..pageCount-1 leaves no dot selected, and a count
        // of zero or less leaves the container empty.
        container.removeAllViews();
        for (int i = 0; i < this.pageCount; i++) {
            ImageView indicatorDot = new ImageView(activity);
            indicatorDot.setImageResource(getDotDrawable(i == currentPage));
            int padding = getDotPadding();
            indicatorDot.setPadding(padding, padding, padding, padding);

            container.addView(indicatorDot);

            // Copy of the loop index, captured by the click listener so each dot opens its own
            // page.
            final int index = i;
            indicatorDot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.gotoPage(index);
                }
            });
        }
    }

    /**
     * Padding around each dot, used to adjust dot spacing.
     */
    public abstract int getDotPadding();

    public abstract int getDotDrawable(boolean selected);

    public interface PageListener {
        public void gotoPage(int page);
        public void showNextPage();
        public void showPrevPage();
    }
}
