/*
 * A relative layout that takes every touch away from its children and replays each event to all of
 * them at once, shifted so each child receives the point in the touched child's local coordinates.
 * On ACTION_DOWN it records the start point and computes a per-child offset, which later events
 * reuse. A tap, meaning an up within touch slop of the down point, is delivered unchanged only to
 * children under the finger and as ACTION_CANCEL to the rest. Events with more than one pointer
 * are consumed without being forwarded.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import app.combo.ui.SyncSource;

public class SyncEventRelativeLayout extends RelativeLayout {

    /**
     * The platform's scaled touch slop; an up closer than this to the down point on both axes
     * counts as a tap.
     */
    public int touchSlop;
    /**
     * Per-child offsets subtracted from event coordinates, rebuilt on each ACTION_DOWN and sized
     * to the child count at that moment.
     */
    public float[] childOffsetX;
    public float[] childOffsetY;
    public float downX, downY;

    /**
     * Stored as Object and returned unchanged; the setter accepts only a SyncSource.
     */
    public Object syncSource;

    public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop(context);
    }

    public Object getSyncSource() {
        return syncSource;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public final void initTouchSlop(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException raised during dispatch is caught and reported as handled, so
        // the event stops here.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            //swallow the failure and treat the event as consumed
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        //need to always intercept events from nested views
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Events with two or more pointers are consumed and not forwarded to any child.
        if (motionEvent.getPointerCount() > 1) {
            return true;
        }

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        // Kept so the shared event can be reset after a child has been sent ACTION_CANCEL.
        int actionBackup = motionEvent.getAction();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            //storing down coordinates
            downX = x;
            downY = y;

            childOffsetX = new float[getChildCount()];
            childOffsetY = new float[getChildCount()];

            Rect hitRect = new Rect();
            float findX = 0;
            float findY = 0;

            // When several children contain the point, the last in child order sets the anchor;
            // when none does, the anchor stays at 0,0.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(hitRect);

                if (hitRect.contains((int) x, (int) y)) {
                    findX = hitRect.left;
                    findY = hitRect.top;
                }
            }

            //we need to calculate coordinates for children moving controller to the coordinate, where ACTION_DOWN on this control had been happened

            for (int i = 0; i < getChildCount(); i++) {
                // Example: anchor left 200, down x 250. A child 200 wide gets offset 200 and sees
                // x 50; a child 30 wide gets 200 + 1*30 = 230 and sees 20, the remainder within
                // its width. Heights are handled the same way for y.
                getChildAt(i).getHitRect(hitRect);

                //horizontally we set offset of dragging controller to left border of the child
                childOffsetX[i] = hitRect.width() >= x - findX ? findX : (findX + ((int) ((x - findX) / hitRect.width()) * hitRect.width()));
                childOffsetY[i] = hitRect.height() >= y - findY ? findY : (findY + ((int) ((y - findY) / hitRect.height()) * hitRect.height()));
            }
        }

        // Both distances are truncated to int before the comparison; moves, and ups beyond the
        // slop, take the plain replay branch below.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && (int) Math.abs(x - downX) < touchSlop && (int) Math.abs(y - downY) < touchSlop) {
            // on a tap every child gets the event; children outside the touch point get ACTION_CANCEL instead,
            // then the original action is restored

            Rect hitRect = new Rect();

            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                v.getHitRect(hitRect);
                if (!hitRect.contains((int) x, (int) y)) {
                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Each child gets its own copy from obtainNoHistory: the shared event is shifted,
                // copied, then moved back to its original location.
                motionEvent.setLocation(x - childOffsetX[i], y - childOffsetY[i]);
                v.dispatchTouchEvent(MotionEvent.obtainNoHistory(motionEvent));
                motionEvent.setLocation(x, y);
                motionEvent.setAction(actionBackup);
            }
        } else {
            // Events other than taps go to every child with the same offset shift and their
            // original action.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                motionEvent.setLocation(x - childOffsetX[i], y - childOffsetY[i]);
                v.dispatchTouchEvent(MotionEvent.obtainNoHistory(motionEvent));
                motionEvent.setLocation(x, y);
            }
        }

        // Always returns true, so this layout remains the target for the rest of the gesture.
        return true;
    }
}
