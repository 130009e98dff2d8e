/*
 * Exercises the slide-to-submit control by feeding it synthetic touch gestures across a 500 pixel
 * wide layout and recording which listener callback fires. Each gesture goes through drag, which
 * sends a down, optional moves and an up, and m_events collects the callbacks in order so
 * assertions can compare the whole sequence. The single test runs its cases in a fixed order
 * because the submitted, reset and simple mode states carry from one step to the next.
 */
package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An order is sent only by sliding the thumb (nearly) to the end; a short slide springs back and
 * a tap is the alternative gesture. In simple mode the slider is a button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwsSliderTest {

    private TwsSlider m_slider;
    /**
     * Filled by the listener set in setUp with "submit" or "alternative", in the order the slider
     * calls them.
     */
    private final List<String> m_events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_slider = new TwsSlider(activity);
        activity.setContentView(m_slider);
        m_slider.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        m_slider.layout(0, 0, 500, 100);
        m_slider.setOnSubmitListener(new TwsSlider.OnSubmitListener() {
            @Override
            public void onSubmit(View slider) {
                m_events.add("submit");
            }

            @Override
            public void onSubmitAlternative(View slider) {
                m_events.add("alternative");
            }
        });
    }

    @Test
    public void onlyAFullSlideSubmits() {
        // A slide to 200 of 500 stops well short of the end, so no callback fires and the thumb
        // should spring back.
        drag(10, 200);
        assertEquals(0, m_events.size());

        // Ending at 490 of 500 counts as a full slide and submits; the down and up at one spot
        // that follows is a tap, which gives the alternative.
        drag(10, 490);
        drag(10, 10); // a tap
        assertEquals(List.of("submit", "alternative"), m_events);

        // A submitted slider takes no more gestures until reset.
        m_slider.submitted();
        drag(10, 490);
        assertEquals(2, m_events.size());
        m_slider.reset();
        // reset is needed first to leave the submitted state; in simple mode a tap then gives
        // submit rather than alternative.
        m_slider.simpleMode(true);
        drag(10, 10);
        assertEquals("submit", m_events.get(2));
    }

    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        m_slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        // A tap sends no moves; a drag sends the midpoint and then the end point, so the slider
        // sees motion in two steps before the up.
        if (toX != fromX) {
            m_slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
            m_slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 50, 0));
        }
        m_slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 50, 0));
    }
}
