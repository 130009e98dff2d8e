package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Customized version of {@link TouchDelegate} with support
 * for replacing {@link Rect} of delegates after creation of this TouchDelegate.
 */
public class MultiTouchDelegate extends TouchDelegate {

    // Placeholders for changing delegate rectangles.
    // Real rectangles will be set after creation.
    public static final Rect emptyRect = new Rect();

    /**
     * List of delegates to pass events to.
     */
    public final List delegates = new ArrayList();

    /**
     * Constructor.
     */
    public MultiTouchDelegate(final View drawerHandle) {
        // The base class gets an empty rect. Touches are routed only through the delegates list by
        // the overridden onTouchEvent.
        super(emptyRect, drawerHandle);
    }

    /**
     * Add area. This must be called after all necessary sizes are calculated.
     */
    public void addExpandedArea(final View hostView,
            final int topRange,
            final int leftRange,
            final int bottomRange,
            final int rightRange) {
        // Posted so the hit rect is read after layout. Until the runnable runs, touches on this
        // view are not expanded.
        hostView.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                hostView.getHitRect(rect);

                // Ranges are offsets added to each edge, so growing outward needs negative top and
                // left and positive bottom and right. Hit rect (10,10,50,50) with -8,-8,8,8 gives
                // (2,2,58,58).
                rect.top += topRange;
                rect.left += leftRange;
                rect.bottom += bottomRange;
                rect.right += rightRange;

                delegates.add(new TouchDelegate(rect, hostView));
            }
        });
    }

    /**
     * Simple wrapper for {@link #addExpandedArea(View, int, int, int, int)}
     * to allow using {@link Rect} instead of primitive types.
     */
    public void addExpandedAreaRect(final View hostView, final Rect rect) {
        // The rect's fields are used as edge offsets, not coordinates.
        addExpandedArea(hostView, rect.top, rect.left, rect.bottom, rect.right);
    }

    /**
     * Remove all internal delegates.
     */
    public void clearDelegates() {
        // Runnables already posted by addExpandedArea still add their delegate after this clear.
        delegates.clear();
    }

    /**
     * Will forward touch events to the delegate.
     *
     * @param event The touch event to forward
     * @return True if the event was forwarded to the delegate, false otherwise.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Original coordinates are kept because a delegate may shift the event's location.
        final float x = event.getX();
        final float y = event.getY();

        boolean handled = false;

        // Delegates are independent, try pass event to eash one of them.
        for (final Iterator iterator = delegates.iterator(); iterator.hasNext();) {
            final TouchDelegate delegate = (TouchDelegate) iterator.next();
            // before each call restore original X and Y
            // in case they were changed by delegate on previous call
            event.setLocation(x, y);
            // Uses |= rather than returning early, so every delegate sees the event even after one
            // has handled it.
            handled |= delegate.onTouchEvent(event);
        }

        return handled;
    }

}
