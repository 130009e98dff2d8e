/*
 * Checks what a sortable table header draws around its text for each sorting state, by calling
 * onDraw on a canvas that records instead of painting. RecordingCanvas keeps the bounds of each
 * path drawn, read as the sort triangle, and counts drawn rectangles, read as side bars. The
 * header gets its text, gravity and size by hand, and the test then compares path counts,
 * rectangle counts and the height of the triangle between ascending and descending sorting.
 */
package atws.shared.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;

import app.resources2.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The header of the sorted column shows a triangle over its text when sorted ascending and under it
 * otherwise, with side bars on request; the other headers show none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortableHeaderViewTest {

    /** Keeps what the header draws besides its text. */
    static class RecordingCanvas extends Canvas {
        final List<RectF> paths = new ArrayList<>();
        int rects;

        RecordingCanvas() {
            // The backing bitmap gives the canvas a real surface for the drawing calls it does not
            // override.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF bounds = new RectF();
            // Only the bounds of each path are kept, which is enough to compare where the triangle
            // sits.
            path.computeBounds(bounds, true);
            paths.add(bounds);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Rectangles are counted, not drawn: the ascending case without side bars must give 0
            // and the descending case with side bars 2.
            rects++;
        }
    }

    private static RecordingCanvas draw(SortableHeaderView header) {
        RecordingCanvas canvas = new RecordingCanvas();
        header.onDraw(canvas);
        return canvas;
    }

    @Test
    public void indicatorFollowsTheSortDirection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceStrings.init(activity.getApplication()); // as the app does on start
        SortableHeaderView header = new SortableHeaderView(activity);
        header.setText("LAST");
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        header.layout(0, 0, 200, 100);

        // Before setSorting is called the header draws no path.
        assertEquals(0, draw(header).paths.size());

        header.setSorting(Color.RED, true, false);
        RecordingCanvas ascending = draw(header);
        assertEquals(1, ascending.paths.size());
        assertEquals(0, ascending.rects);

        header.setSorting(Color.RED, false, true);
        RecordingCanvas descending = draw(header);
        assertEquals(1, descending.paths.size());
        assertEquals(2, descending.rects);
        // The ascending triangle ends above where the descending one starts, so the first sits
        // over the text and the second under it.
        assertTrue(ascending.paths.get(0).bottom < descending.paths.get(0).top);

        // HIDE_INDICATOR passed as the colour removes the triangle, whatever the two flags say.
        header.setSorting(SortableHeaderView.HIDE_INDICATOR, true, true);
        assertEquals(0, draw(header).paths.size());
    }
}
