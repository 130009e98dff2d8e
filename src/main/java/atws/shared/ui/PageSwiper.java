/*
 * Switches between quote pages held in a ViewFlipper and animates the slide. The constructor loads
 * direction-aware slide animations and builds page views through the host; showPage resolves the
 * target slot, sets the flipper animations and hands off to startAnimation. That either completes
 * at once or waits for the animation end, after which completeSwitch clears animations, fires
 * onPageSwitched and runs the callback. In multi-page mode initPages and ensurePageViews give each
 * tracker page a view and holder; in single-page mode each switch adds the target page and removes
 * the old one after a delay. The animating flag blocks a new switch until the current one
 * completes.
 */
package atws.shared.ui;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import android.widget.ViewFlipper;

import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.CompletionCallback;

import resources.AnimationResIds;
import resources.DimenRes;

import app.resources2.ResourceStrings;

import utils.Logger2;
import utils.MacAddressProvider;

import app.quotes.AbstractQuotesPage;
import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Coordinates page changes and slide animations for view-flipper backed pages.
 */
public abstract class PageSwiper implements CompletionCallback {

    /**
     * Shared by all instances; completeSwitch turns it off for every swiper when a switch takes
     * over two seconds.
     */
    public static boolean animationEnabled = true;
    public static boolean swipeEnabled = true;
    /**
     * Raw list of PageViewHolder; getCurrentViewHolder indexes it by the tracker's current index
     * in multi-page mode.
     */
    public final List viewHolders = new ArrayList();
    public final Animation forwardIn;
    public final Animation forwardOut;
    public final Animation backwardIn;
    public final Animation backwardOut;
    /**
     * Holds the listener of the switch in progress; null when none is pending, which the end
     * callback checks.
     */
    public PageAnimationListener animationEndListener = null;
    public final boolean singlePage;
    /**
     * True from an animated showPage until completeSwitch or onCompleted clears it; showPage does
     * nothing while it is set.
     */
    public boolean animating = false;
    public boolean horizontalScrolling;
    /**
     * Set only when animation is enabled at the start of a switch, and compared against in
     * completeSwitch.
     */
    public long lastChangeMillis = 0;
    // Holds the page views
    public final ViewFlipper flipper;
    public final PageHost host;

    public PageSwiper(PageHost pageHost, ViewFlipper viewFlipper, boolean single) {
        host = pageHost;
        Activity activity = pageHost.activity();
        // Configure ViewFlipper instance
        flipper = viewFlipper;
        boolean rtl = BaseUIUtil.isRtl();
        // In right-to-left layouts the slide sides are swapped, so a forward move enters from the
        // left instead of the right.
        forwardIn = AnimationUtils.loadAnimation(activity, rtl ? AnimationResIds.slide_in_left : AnimationResIds.slide_in_right);
        forwardOut = AnimationUtils.loadAnimation(activity, rtl ? AnimationResIds.slide_out_right : AnimationResIds.slide_out_left);
        backwardIn = AnimationUtils.loadAnimation(activity, rtl ? AnimationResIds.slide_in_right : AnimationResIds.slide_in_left);
        backwardOut = AnimationUtils.loadAnimation(activity, rtl ? AnimationResIds.slide_out_left : AnimationResIds.slide_out_right);
        singlePage = single;
        // Runs last because initPages reads host, flipper and singlePage.
        initPages();
    }

    public static void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public static void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void showRightPage() {
        showRightPage(null);
    }

    public void showRightPage(Runnable callback) {
        // Guarded by canShowRight so the subclass can refuse the move; otherwise a forward slide
        // is used.
        if (canShowRight()) {
            showPageForward(PageIndex.RIGHT, callback);
        }
    }

    // This method is used to show either next or previous page according to the parameter
    public final void showPage(PageIndex pageIndex, Animation animationIn, Animation animationOut,
                          Runnable callback) {
        if (animating) {
            // A switch requested mid-animation is dropped, not queued, and its callback never
            // runs.
            Logger2.debug("PageSwiper.showOtherPage() pageIndex=" + pageIndex.getIndex()
                + "; do not change page if one change is still running");
            return;
        }

        Animation animIn = animationIn;
        Animation animOut = animationOut;
        if (!animationEnabled) {
            animIn = null;
            animOut = null;
        } else {
            // Record the start time; completeSwitch() checks how long the switch took
            lastChangeMillis = System.currentTimeMillis();
        }

        // Only an animated switch stays marked busy; otherwise startAnimation completes the switch
        // before this method returns.
        animating = animIn != null;

        // onPageSwitching fires even when the target slot later turns out to have no view.
        onPageSwitching(pageIndex);

        // Logical LEFT or RIGHT is resolved by the host to a slot in the tracker's page list.
        int pageSlot = host.resolveIndex(pageIndex);

        if (singlePage) {
            // Holders are dropped, but the outgoing view stays in the flipper until completeSwitch
            // removes it after a delay.
            viewHolders.clear();
            // In single mode, we clear viewHolders and keep only one page at a time
            QuotesPageTracker tracker = host.pageTracker();
            QuotePage singlePageMetadata = (QuotePage) tracker.getPages().get(pageSlot);
            addPageView(singlePageMetadata, tracker.getCurrentPage());
            flipper.setInAnimation(animIn);
            flipper.setOutAnimation(animOut);
            // start view switch animation
            startAnimation(animIn, flipper.getCurrentView(), callback, pageIndex);
            flipper.showNext();
        } else {
            if (pageSlot < flipper.getChildCount()) {
                flipper.setInAnimation(animIn);
                flipper.setOutAnimation(animOut);
                startAnimation(animIn, flipper.getCurrentView(), callback, pageIndex);
                flipper.setDisplayedChild(pageSlot);
            } else {
                Logger2.error("PageSwiper.showOtherPage() no new page to switch: we had " + flipper.getChildCount()
                    + " children and attempted to switch to " + pageSlot, true);
                // With no view to remove, completeSwitch just clears animating and runs the
                // callback.
                completeSwitch(null /*there is no view of the new page*/,
                    callback, pageIndex);
            }
        }
    }

    public void showPageWithoutAnimation(PageIndex pageIndex, Runnable callback) {
        showPage(pageIndex, null, null, callback);
    }

    public void showPageForward(PageIndex pageIndex, Runnable callback) {
        showPage(pageIndex, forwardIn, forwardOut, callback);
    }

    public void showPageBackward(PageIndex pageIndex, Runnable callback) {
        showPage(pageIndex, backwardIn, backwardOut, callback);
    }

    public void showLeftPage() {
        showLeftPage(null);
    }

    public void showLeftPage(Runnable callback) {
        if (canShowLeft()) {
            showPageBackward(PageIndex.LEFT, callback);
        }
    }

    /**
     * Called directly by reset before initPages rebuilds the pages.
     */
    @Override
    public void onCompleted() {
        // Prepare the viewHolders for recycling
        for (Iterator i = viewHolders.iterator(); i.hasNext();) {
            ((PageViewHolder) i.next()).onRecycle();
        }
        // Holders are recycled first, then both lists are emptied so flipper children and holders
        // stay aligned.
        viewHolders.clear();
        flipper.removeAllViews();
        // Only started animations are cancelled; the flag is cleared afterwards so the next
        // showPage is not blocked.
        if (backwardIn != null && backwardIn.hasStarted()) {
            backwardIn.cancel();
        }
        if (backwardOut != null && backwardOut.hasStarted()) {
            backwardOut.cancel();
        }
        if (forwardIn != null && forwardIn.hasStarted()) {
            forwardIn.cancel();
        }
        if (forwardOut != null && forwardOut.hasStarted()) {
            forwardOut.cancel();
        }
        animating = false;
    }

    public final void completeSwitch(View oldCurrentView, Runnable callback, PageIndex pageIndex) {
        // Animations are cleared so later setDisplayedChild calls, such as in ensurePageViews,
        // switch without sliding.
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.requestFocus();

        onPageSwitched(pageIndex);

        if (oldCurrentView == null) {
            animating = false;
            if (callback != null) {
                callback.run();
            }
        } else if (singlePage) {
            // Remove the old page view after a short delay
            flipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFlipper(PageSwiper.this).removeView(oldCurrentView);
                    onPageRemoved(oldCurrentView);
                    setAnimating(PageSwiper.this, false);
                    if (callback != null) {
                        callback.run();
                    }
                }
            }, 200);
        } else {
            animating = false;
            if (callback != null) {
                callback.run();
            }
        }

        // Switch animation off when a page change took too long
        if (animationEnabled) {
            long currentMillis = System.currentTimeMillis();
            // Example: a switch started at 1000 ms and finished at 3500 ms gives 2500 > 2000, so
            // animation is disabled and an error is logged.
            long timeDiff = (currentMillis - lastChangeMillis);
            final long ANIMATION_DELAY_TOLERANCE = 2000;
            if  (timeDiff > ANIMATION_DELAY_TOLERANCE) {
                animationEnabled = false;
                String message = String.format("Watchlist animation was switched off "
                    + "since spent %s ms > %s ms.", timeDiff, ANIMATION_DELAY_TOLERANCE);
                Logger2.error(message, true);

                // The toast appears only when MacAddressProvider reports isConnected(); the log
                // entry is written either way.
                if (MacAddressProvider.getInstance().isConnected()) {
                    Toast.makeText(host.activity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void ensurePageViews() {
        if (singlePage) {
            // single page mode adds its page in showPage()
            return;
        }

        QuotesPageTracker tracker = host.pageTracker();
        List pages = tracker.getPages();
        int pageCount = pages.size();
        int flipperCount = flipper.getChildCount();
        // Nothing happens when the counts match or the flipper has more children.
        if (pageCount > flipperCount) {
            // Only the shortfall is added, taken from the end of the list. For example, 5 pages
            // and 3 children adds pages 3 and 4, each moved to the end to keep the order.
            int shown = flipper.getDisplayedChild();
            for (int i = flipperCount; i < pageCount; i++) {
                QuotePage page = (QuotePage) pages.get(i);
                addPageView(page, tracker.getCurrentPage());
                View added = flipper.getChildAt(0);
                flipper.removeViewAt(0);
                flipper.addView(added);
                viewHolders.add(viewHolders.remove(0));
            }
            flipper.setDisplayedChild(shown);
        }
    }

    public void onPageRemoved(View removedView) {
    }

    public abstract void onSwitchStarted();

    public abstract boolean canShowRight();

    public abstract void onPageSwitched(PageIndex targetIndex);

    public abstract void onPageSwitching(PageIndex targetIndex);

    public abstract boolean canShowLeft();

    public final void addPageView(QuotePage page, QuotePage currentPage) {
        // Only the tracker's current page is told to show the first-row mark cursor.
        boolean showMarkCursorForPageFirstRow = (page == currentPage);
        AbstractQuotesPage pageAdapter = host.createQuotesAdapter(page, showMarkCursorForPageFirstRow);
        PageViewHolder viewHolder = host.createPageViewHolder(pageAdapter);

        View pageView = viewHolder.getPageView();
        // Index 0 for both the flipper and viewHolders keeps holder i paired with child i.
        flipper.addView(pageView, 0);
        OneWayScrollPaceableRecyclerView recyclerView = viewHolder.getRecyclerView();
        // Each page gets its own layout manager with the fixed-column width, sharing the
        // recycler's horizontal scroll listener.
        FixedColumnTableLayoutManager layoutManager = new FixedColumnTableLayoutManager(host.activity(), ResourceStrings.getDimensionPixelSize(DimenRes.fixed_column_width));
        layoutManager.setHScrollListener(recyclerView.getHScrollListener());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(pageAdapter);
        viewHolders.add(0, viewHolder);
    }

    /** While a page's list scrolls sideways, a swipe scrolls it and does not turn the page. */
    public void setHorizontalScrolling(boolean scrolling) {
        horizontalScrolling = scrolling;
    }

    public void showAdjacentPage(boolean forward) {
        if (horizontalScrolling) {
            return;
        }
        if (forward) {
            showRightPage();
        } else {
            showLeftPage();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public final void restorePages(List pages, QuotePage currentPage) {
        // Walks backwards because addPageView inserts at index 0: pages A, B, C are added as C,
        // then B, then A, leaving the flipper in list order A, B, C.
        for (int i = (pages.size() - 1); i >= 0; i--) {
            QuotePage page = (QuotePage) pages.get(i);
            addPageView(page, currentPage);
        }
        // Show current page
        flipper.setDisplayedChild(host.pageTracker().getCurrentIndex());
    }

    public PageViewHolder getCurrentViewHolder() {
        if (singlePage) {
            // In single-page mode the newest holder is always at index 0; an empty list gives
            // null.
            return (viewHolders.size() > 0) ? (PageViewHolder) viewHolders.get(0) : null;
        }
        int index = host.pageTracker().getCurrentIndex();
        // An index past the holder count, e.g. 3 with 3 holders, returns null instead of throwing.
        return (viewHolders.size() > index) ? (PageViewHolder) viewHolders.get(index) : null;
    }

    public List<PageViewHolder> getViewHolders() {
        return viewHolders;
    }

    public final void initPages() {
        QuotesPageTracker tracker = host.pageTracker();
        QuotePage currentPage = tracker.getCurrentPage();
        List pages;
        if (singlePage) {
            // Single-page mode starts with just the current page; showPage adds the others on
            // demand.
            pages = Collections.singletonList(currentPage);
        } else {
            pages = tracker.getPages();
        }
        restorePages(pages, currentPage);
    }

    public void reset() {
        // Clears all pages and animation state, then rebuilds views from the tracker.
        onCompleted();
        initPages();
    }

    public void requestFlipperFocus() {
        flipper.requestFocus();
    }

    public final void startAnimation(Animation animation,
            final View v, final Runnable callback, final PageIndex pageIndex) {
        // Only the incoming animation is watched; its end completes the switch.
        if (animation != null) {
            // create animation listener to clear up after animation completes
            animationEndListener = new PageAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    animation.setAnimationListener(null);
                    // A null field, as left by a no-animation switch in the else branch, makes
                    // this end callback do nothing.
                    if (getAnimationEndListener(PageSwiper.this) != null) {
                        setAnimationEndListener(PageSwiper.this, null);
                        completeAnimatedSwitch(PageSwiper.this, v, callback, pageIndex);
                    } else {
                        Logger2.warn("  onAnimationEnd IGNORED - listener cleared");
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    // onSwitchStarted fires when the slide actually begins, not when showPage is
                    // called.
                    onSwitchStarted();
                }
            };
            animation.setAnimationListener(animationEndListener);
        } else {
            Logger2.debug("PageSwiper.setupAnimationEnd() no animation requested");
            if (animationEndListener != null) {
                Logger2.warn("  got concurrent AnimationEndListener, clearing it");
            }
            // Clearing the field makes any pending end callback from an earlier animation skip its
            // completion.
            animationEndListener = null;
            // no animation
            onSwitchStarted();
            // completeSwitch runs synchronously here, before the caller changes the displayed
            // child.
            completeSwitch(v, callback, pageIndex);
        }
    }

    public static boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public static boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public static PageAnimationListener getAnimationEndListener(PageSwiper swiper) {
        return swiper.animationEndListener;
    }

    public static ViewFlipper getFlipper(PageSwiper swiper) {
        return swiper.flipper;
    }

    public static void setAnimationEndListener(PageSwiper swiper, PageAnimationListener listener) {
        swiper.animationEndListener = listener;
    }

    public static void setAnimating(PageSwiper swiper, boolean value) {
        swiper.animating = value;
    }

    public static void completeAnimatedSwitch(PageSwiper swiper, View view, Runnable callback,
                                PageIndex pageIndex) {
        swiper.completeSwitch(view, callback, pageIndex);
    }

    /**
     * Holds one page's root view, its recycler and a tag; onCompleted calls onRecycle on every
     * holder before the flipper is emptied.
     */
    public abstract static class PageViewHolder {
        /**
         * Opaque tag supplied by the subclass and returned by getData.
         */
        public final Object data;
        public final View pageView;
        public final OneWayScrollPaceableRecyclerView recyclerView;

        public PageViewHolder(Object tag, View view, OneWayScrollPaceableRecyclerView recView) {
            data = tag;
            pageView = view;
            recyclerView = recView;
        }

        public View getPageView() {
            return pageView;
        }

        public OneWayScrollPaceableRecyclerView getRecyclerView() {
            return recyclerView;
        }

        public Object getData() {
            return data;
        }

        public void onDetach() {
        }

        // Called when the swiper clears its pages
        public void onRecycle() {
        }
    }

    public static class PageIndex {
        /**
         * LEFT and RIGHT are logical targets that PageHost.resolveIndex maps to a concrete slot
         * before use.
         */
        public static PageIndex LEFT = new PageIndex(-1);
        public static PageIndex RIGHT = new PageIndex(-2);
        public final int index;

        public PageIndex(int pageIndex) {
            index = pageIndex;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return "PageIndex{" + index + '}';
        }
    }
}
