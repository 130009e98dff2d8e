package atws.shared.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import atws.app.R;

/**
 * Dots under swiped pages, one per page, the current one filled: . . O . . The activity's layout
 * holds the page_indicator container. Updates are drawn on the next frame; stop() drops one still
 * pending (e.g. when the screen pauses).
 */
public class PageIndicator {

    public final Activity activity;
    public final ViewGroup container;
    /** Space around each dot, in dp. */
    public final int dotPaddingDp;
    private int m_currentPage = -1;
    private int m_pageCount = -1;
    private final Runnable m_redraw = this::redraw;

    public PageIndicator(Activity activity, int dotPaddingDp) {
        this.activity = activity;
        this.dotPaddingDp = dotPaddingDp;
        container = (ViewGroup) activity.findViewById(R.id.page_indicator);
    }

    /** Shows the page of the count; the same values again change nothing. */
    public void update(int page, int pageCount) {
        if (container == null || (page == m_currentPage && pageCount == m_pageCount)) {
            return;
        }
        m_currentPage = page;
        m_pageCount = pageCount;
        container.removeCallbacks(m_redraw);
        container.post(m_redraw);
    }

    public void stop() {
        if (container != null) {
            container.removeCallbacks(m_redraw);
        }
    }

    private void redraw() {
        container.removeAllViews();
        LinearLayout dots = new LinearLayout(activity);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (dotPaddingDp * density);
        int size = (int) (8 * density);
        for (int i = 0; i < m_pageCount; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setSize(size, size);
            dot.setColor(i == m_currentPage ? Color.DKGRAY : Color.TRANSPARENT);
            dot.setStroke(Math.max(1, (int) density), Color.DKGRAY);
            ImageView view = new ImageView(activity);
            view.setImageDrawable(dot);
            view.setPadding(padding, padding, padding, padding);
            dots.addView(view);
        }
        container.addView(dots, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
