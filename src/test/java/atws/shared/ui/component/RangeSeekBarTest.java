/*
 * Drives a range seek bar laid out 500 by 100 pixels through one synthetic touch gesture and
 * checks where its two thumbs end up. Both thumbs start on the same value, so the bar must pick
 * which thumb to move from the drag direction, and the listener records every change it reports.
 */
package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A drag moves the thumb toward the touch, also from thumbs that sit on one spot, and the listener
 * hears of the release once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeSeekBarTest {

    @Test
    public void dragFromMetThumbsMovesTowardTheTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RangeSeekBarFloat bar = new RangeSeekBarFloat(activity);
        activity.setContentView(bar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 500, 100);
        bar.setMinMax(0, 100, 0);
        // Both selected values are 50 in a 0 to 100 range, so the two thumbs sit on one spot, the
        // case under test.
        bar.setSelectedMinValue(50f);
        bar.setSelectedMaxValue(50f);
        final List<Number> releases = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onValuesChanged(RangeSeekBar rangeSeekBar, Number min, Number max) {
                releases.add(max);
            }
        });

        // The touch starts exactly on the shared thumb position and moves 100 pixels right, so the
        // max thumb should move up and the min thumb should stay at 50.
        float x = bar.valueToScreen(50);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 100, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 100, 50, 0));

        assertEquals(50f, bar.getSelectedMinValue(), 0.01f);
        assertTrue("max thumb follows the drag: " + bar.getSelectedMaxValue(), bar.getSelectedMaxValue() > 60f);
        // One callback for the whole down, move and up sequence: the listener hears of the
        // release, not of each move.
        assertEquals(1, releases.size());
    }
}
