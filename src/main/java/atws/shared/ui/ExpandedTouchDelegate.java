package atws.shared.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * An extension of the {@link TouchDelegate} class that expands the touch area of this delegate by the touch slop, using an additional
 * {@link Rect}. If the x and y coordinates from an Android MotionEvent are within the other {@code Rect}, the event is dispatched to the
 * delegate. Otherwise, the event is moved outside the delegate.
 */
public class ExpandedTouchDelegate extends TouchDelegate {

    /**
     * The bounds of this {@code ExpandedTouchDelegate} as {@code Rect}.
     */
    public Rect targetBounds;

    /**
     * An offset for the {@code Rect} of this {@code ExpandedTouchDelegate}.
     */
    public int touchSlop;

    /**
     * The {@code Rect} with the target bounds expanded by the touch slop. This is the {@code Rect} that is checked to determine if the
     * motion event happened within the bounds of the additional delegate.
     */
    public Rect slopRect;

    /**
     * The view this {@code ExpandedTouchDelegate} is delegating the motion to within the bounds.
     */
    public View delegateView;

    /**
     * Whether the current gesture started within the target bounds.
     */
    public boolean pressed;

    /**
     * Creates a new {@code ExpandedTouchDelegate}.
     *
     * @param bounds       The bounds that should be mapped to the delegate and the additional delegate.
     * @param delegateView The view that should receive motion events.
     */
    public ExpandedTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        targetBounds = bounds;
        // The slop is the system's scaled value for this view's context, so it is in pixels for
        // the current density.
        touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
        slopRect = new Rect(bounds);
        // A negative inset grows the rect outward on every side. For example, 100x40 bounds with a
        // slop of 8 become 116x56.
        slopRect.inset(-touchSlop, -touchSlop);
        this.delegateView = delegateView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean onDelegatee = true;

        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean sendToDelegate = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the unexpanded bounds starts a gesture. The slop margin only
                // keeps an already started gesture on the delegate.
                if (targetBounds.contains(x, y)) {
                    pressed = true;
                    sendToDelegate = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Moves and ups reach the delegate only while pressed. Once the finger leaves the
                // slop rect, the event is placed outside the delegate so it sees the finger as
                // gone.
                sendToDelegate = pressed;
                if (sendToDelegate) {
                    onDelegatee = slopRect.contains(x, y);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pressed = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                sendToDelegate = pressed;
                // A cancel is still forwarded while pressed so the delegate can drop its own
                // pressed state.
                pressed = false;
                break;
        }
        if (sendToDelegate) {
            View delegatee = delegateView;
            if (onDelegatee) {
                // Place the event near the right edge, vertically centered in the delegate.
                event.setLocation((float) delegatee.getWidth() * 0.99f, delegatee.getHeight() / 2);
            } else {
                // Move the event outside of the delegate's bounds.
                event.setLocation(-2 * touchSlop, -2 * touchSlop);
            }
            // The delegate's result is returned, so the event counts as consumed only when the
            // delegate consumes it. The coordinates were rewritten above into the delegate's own
            // space.
            return delegatee.dispatchTouchEvent(event);
        }
        return false;
    }
}
