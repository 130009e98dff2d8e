/*
 * Wraps a ViewFlipper so its pages change on horizontal flings and on left or right D-pad keys,
 * with the direction mirrored for right-to-left layouts. Every added page sends its touches
 * through a GestureDetector, whose FlingListener calls onFlingGesture to pick showNext or
 * showPrevious. A page change sets the slide animations, notifies the callback before and after
 * the switch, and sets animating. Each of the two animations counts down a shared counter when it
 * ends; when the counter reaches zero, animating is cleared and onAnimationEnd is sent. While
 * animating is set, showNext, showPrevious and gotoPageIfIdle do nothing.
 */
package atws.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import app.resources2.ResourceStrings;
import atws.shared.util.BaseUIUtil;
import resources.AnimationResIds;
import resources.DimenRes;
import utils.Logger2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages pages flipping in Flipper using swipe gesture.
 * <p>
 * Pages added by {@link #addPage(View)}
 */
public class SwipeFlipper implements View.OnTouchListener, View.OnKeyListener {

    /**
     * The minimum swipe fling length and speed required to change the page.
     */
    public static final int swipeDistance = ResourceStrings.getDimension(DimenRes.swipe_min_distance);
    /**
     * Both thresholds are read from resources once, when the class loads, and are shared by all
     * instances.
     */
    public static final int swipeVelocity = ResourceStrings.getDimension(DimenRes.swipe_min_velocity);

    /**
     * Sliding animations as a horizontal page fling.
     */
    public final Animation slideInNext;
    /**
     * These four Animation objects are reused for every transition, which is why their listeners
     * are replaced on each transition.
     */
    public final Animation slideOutNext;
    public final Animation slideInPrev;
    public final Animation slideOutPrev;

    public final ViewFlipper flipper;

    /**
     * A detector of fling gestures on the pages.
     */
    public final GestureDetector gestureDetector;

    /**
     * Mark that animation is in progress.
     */
    public boolean animating;

    /**
     * This may be null; notifyCallback then skips all notifications.
     */
    public final FlipperCallback listener;

    public SwipeFlipper(Activity activity, int viewResId, FlipperCallback listener) {
        // The view must exist in the activity's current layout and must be a ViewFlipper, or the
        // cast fails.
        flipper = (ViewFlipper) activity.findViewById(viewResId);
        slideInNext = AnimationUtils.loadAnimation(activity, AnimationResIds.slide_in_next);
        slideOutNext = AnimationUtils.loadAnimation(activity, AnimationResIds.slide_out_next);
        slideInPrev = AnimationUtils.loadAnimation(activity, AnimationResIds.slide_in_previous);
        slideOutPrev = AnimationUtils.loadAnimation(activity, AnimationResIds.slide_out_previous);
        gestureDetector = new GestureDetector(new FlingListener());
        this.listener = listener;
    }

    public void addPage(View page) {
        flipper.addView(page);
        // Without this listener the page's touches never reach the gesture detector, so flings on
        // the page would not flip it.
        page.setOnTouchListener(this);
    }

    public void removeAllPages() {
        flipper.removeAllViews();
    }

    public ArrayList<View> getPages() {
        // A new list is built on each call; changing it does not add or remove pages.
        final ArrayList<View> result = new ArrayList<View>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            result.add(flipper.getChildAt(i));
        }
        return result;
    }

    public int getCurrentPage() {
        return flipper.getDisplayedChild();
    }

    public View getCurrentView() {
        return flipper.getCurrentView();
    }

    public Rect getBounds() {
        // The bounds are in the flipper's own coordinates, so the origin is always 0,0.
        return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
    }

    public View getPage(int i) {
        return flipper.getChildAt(i);
    }

    public int getPageCount() {
        return flipper.getChildCount();
    }

    /**
     * If there is no running animation, shows another page.
     * <p>
     * Also applies appropriate animation style: Next, then Previous or vice-versa.
     *
     * @param pageIndex
     */
    public void gotoPageIfIdle(final int pageIndex) {
        if (!isAnimating()) {
            gotoPage(pageIndex, false);
        }
    }

    /**
     * Shows another page. Animation style corresponds to the specified page transition.
     * <p>
     * Also applies appropriate animation style: Next, then Previous or vice-versa.
     *
     * @param pageIndex               - mandatory
     * @param suppressAnimationStyle  - if true, no animation will be done
     */
    public void gotoPage(
            final int pageIndex, boolean suppressAnimationStyle) {

        // Only a visible change marks the flipper as animating. A suppressed call, or a call for
        // the page already shown, leaves gestures unlocked.
        animating = !suppressAnimationStyle && (flipper.getDisplayedChild() != pageIndex);
        // The direction is null when the page does not change, which removes the animations.
        // Example for left-to-right: current page 1 and target 3 give true, so the next-page
        // slides are used; in right-to-left the same call gives false and the previous-page slides
        // are used.
        setTransitionAnimations(
                pageIndex != getCurrentPage() ? !BaseUIUtil.isRtl() && (pageIndex > getCurrentPage()) || (BaseUIUtil.isRtl() && (pageIndex < getCurrentPage())) : null, suppressAnimationStyle
        );

        if (!suppressAnimationStyle) {
            // The callback gets onForward before the switch and onBackward after it, whatever the
            // direction. An unsuppressed call for the same page still sends both, but no
            // onAnimationEnd follows, because no animation listener is attached.
            notifyCallback(true);
        }

        Logger2.logInfo("gotoPage(suppressNotification=" + suppressAnimationStyle + ") pageIndex=" + pageIndex + "; displayedChild=" + flipper.getDisplayedChild() + "  inAnimation => " + animating);
        // setDisplayedChild plays the in and out animations set just above.
        flipper.setDisplayedChild(pageIndex);

        if (!suppressAnimationStyle) {
            notifyCallback(false);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean hasNext() {
        // This compares against the last index; for example, 3 pages with displayed child 2 gives
        // false.
        return flipper.getDisplayedChild() != (flipper.getChildCount() - 1);
    }

    public boolean hasPrevious() {
        return flipper.getDisplayedChild() != 0;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key release flips the page; the matching key-down is not consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (BaseUIUtil.isRtl()) {
                    showPrevious();
                } else {
                    showNext();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (BaseUIUtil.isRtl()) {
                    showNext();
                } else {
                    showPrevious();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return onTouchGesture(event);
    }


    public void onTransitionFinished(AtomicInteger transitionCount) {
        // The counter starts at 2, one per animation, so only the second end event, from whichever
        // animation finishes last, unlocks gestures.
        final int remainingTransitions = transitionCount.decrementAndGet();
        if (remainingTransitions == 0) {
            // The unlock and the end callback run 20 ms later through the flipper's message queue,
            // not inside the animation callback.
            flipper.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            animating = false;                  // unlock gestures
                            notifyCallback(null);
                        }
                    },
                    20);
        }
    }

    // Turns horizontal flings into page changes
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // The distances are start minus end, so a finger moving left gives a positive dx.
                // Any exception while deciding is logged, and the fling is reported as unhandled.
                return onFlingGesture(e1.getRawX() - e2.getRawX(), e1.getRawY() - e2.getRawY(), velocityX);
            } catch (Exception e) {
                Logger2.logException(e);
            }
            return false;
        }
    }

    /*
     * Gestures
     */

    public final boolean onFlingGesture(float dx, float dy, float velocityX) {
        // A fling needs enough horizontal speed and a mostly horizontal path, where the absolute
        // dx is more than twice the absolute dy. Example: dx 300 with dy 100 passes; dx 300 with
        // dy 200 does not.
        if (Math.abs(velocityX) > swipeVelocity && Math.abs(dx) > Math.abs(dy) * 2) {
            // In left-to-right, a leftward swipe longer than swipeDistance goes to the next page;
            // a shorter swipe returns false even if it is fast.
            if (dx > swipeDistance) {
                if (BaseUIUtil.isRtl()) {
                    showPrevious();
                } else {
                    showNext();
                }
                return true;
            } else if (-dx > swipeDistance) {
                if (BaseUIUtil.isRtl()) {
                    showNext();
                } else {
                    showPrevious();
                }
                return true;
            }
        }
        return false;
    }

    public boolean onTouchGesture(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Decides whether set {@link Animation} to null or not based on arguments.
     *
     * @param showNext true - show next animation, false - previous one.
     * @param isQuiet true - no need to set animation.
     */
    public final void setTransitionAnimations(Boolean showNext, boolean isQuiet) {
        // Nothing is animated when quiet or when the page does not change. Both animations are
        // then cleared so the next page switch does not reuse old slides.
        boolean notFlippingAtAll = isQuiet || showNext == null;

        ViewAnimator flip = flipper;

        final Animation inAnimationX = notFlippingAtAll ? null : (showNext ? slideInNext : slideInPrev);
        flip.setInAnimation(inAnimationX);

        final Animation outAnimationX = notFlippingAtAll ? null : (showNext ? slideOutNext : slideOutPrev);
        flip.setOutAnimation(outAnimationX);

        if (!notFlippingAtAll) {
            // add listeners only if transition required
            final AtomicInteger transitionCount = new AtomicInteger(2);
            inAnimationX.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // The listener is removed on end so this shared Animation carries no stale
                    // counter into later use.
                    inAnimationX.setAnimationListener(null);
                    onTransitionFinished(transitionCount);
                }
            });

            outAnimationX.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    outAnimationX.setAnimationListener(null);
                    onTransitionFinished(transitionCount);
                }
            });
        }
    }

    /**
     * Shows next page with animation if possible.
     */
    public void showNext() {
        if (!isAnimating() && hasNext()) {
            // In right-to-left this passes false, so moving to the next index uses the
            // previous-page slides, matching the mirrored layout.
            setTransitionAnimations(!BaseUIUtil.isRtl(), false);
            notifyCallback(true);
            Logger2.logInfo("showNext() inAnimation => true");
            // This is set before flipper.showNext, so a fling or key that arrives during the
            // animation is ignored.
            animating = true;
            flipper.showNext();
            notifyCallback(false);
        }
    }

    /**
     * Shows previous with animation if possible.
     */
    public void showPrevious() {
        if (!isAnimating() && hasPrevious()) {
            setTransitionAnimations(BaseUIUtil.isRtl(), false);
            notifyCallback(true);
            Logger2.logInfo("showPrevious() inAnimation => true");
            animating = true;
            flipper.showPrevious();
            notifyCallback(false);
        }
    }

    /**
     * Maps true to onForward, false to onBackward and null to onAnimationEnd. Callers pass true
     * before a switch and false after it.
     */
    public final void notifyCallback(Boolean startAnimation) {
        if (listener != null) {
            if (startAnimation == null) {
                listener.onAnimationEnd();
            } else if (startAnimation) {
                listener.onForward();
            } else {
                listener.onBackward();
            }
        }
    }

    /**
     * Notifications arrive in the order onForward, onBackward, then onAnimationEnd once both
     * slides have finished.
     */
    public interface FlipperCallback {

        void onForward();

        void onBackward();

        void onAnimationEnd();
    }
}
