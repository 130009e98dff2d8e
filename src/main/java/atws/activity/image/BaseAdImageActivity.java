/*
 * Base activity that pages through full-screen ad images with a SwipeFlipper, driven by a
 * subscription found or created in onCreateGuarded and then registered. Navigation goes through
 * overridden swiper methods. They ignore requests while an animation runs, and otherwise preload
 * the target page before moving. An image update that arrives during an animation is deferred by a
 * flag until onSwiperAnimationEnd. That method reruns the update and, after a short delay, cleans
 * up every page except the current one. The current page index is saved to state, and subclasses
 * supply the subscription and the indicator update.
 */
package atws.activity.image;

import app.bridge.SubscriptionKeys;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.ImageHolderView;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.component.DummyColorDrawable;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import adbrowser.AdBrowser;

import colors.ColorUtils2;

import utils.Logger2;

public abstract class BaseAdImageActivity<T extends BaseAdImageSubscription> extends BaseImageActivity<T> {

    /**
     * Created by setupSwiper, which a subclass must call before the page, menu, key or touch
     * methods here; only onDestroyGuarded checks it for null.
     */
    protected SwipeFlipper m_swiper;
    private boolean m_loading;

    /**
     * Set by onImagesUpdated when the swiper is animating, and consumed by onSwiperAnimationEnd.
     */
    private boolean m_delayImagesUpdate;

    /**
     * Set in onCreateGuarded; until then getSubscription falls back to the superclass.
     */
    protected T m_subscription;

    public abstract T createSubscription();

    public int getCurrentPageIndex() {
        return m_swiper.getCurrentPage();
    }

    /* Size of the images is the full screen size */
    public Rect getImageSize(DisplayMetrics dm) {
        // For example, a 1080 by 1920 display gives Rect(0, 0, 1080, 1920).
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public int getPageCount() {
        return m_swiper.getPageCount();
    }

    public static void applyLoadingDummyColors(TextView tview) {
        // Legacy connection mode switches both the dummy background colors and the text color to
        // their legacy values.
        DummyColorDrawable btn_customized_bg = ConnectionController.isLegacyMode()
                ? new DummyColorDrawable(ColorUtils2.legacyDummyColor1, ColorUtils2.legacyDummyColor2)
                : new DummyColorDrawable(ColorUtils2.dummyColor1, ColorUtils2.dummyColor2);
        int textCol = ConnectionController.isLegacyMode() ? ColorUtils2.legacyTextColor : ColorUtils2.textColor;
        tview.setBackgroundDrawable(btn_customized_bg);
        tview.setTextColor(textCol);
    }

    public abstract void updatePageIndicator();

    public static void cleanupView(View view) {
        // Only ImageHolderView pages are cleaned; any other view, or null, is ignored.
        if (view instanceof ImageHolderView) {
            ImageHolderView o = (ImageHolderView) view;
            o.cleanup();
        }
    }

    public void setupSwiper() {
        // Forward moves do nothing here; backward moves update the indicator; the end of an
        // animation runs deferred updates and page cleanup.
        SwipeFlipper.FlipperCallback flipperCallback = new SwipeFlipper.FlipperCallback() {
            @Override
            public void onForward() {
            }

            @Override
            public void onBackward() {
                onAfterSwiperChange();
            }

            @Override
            public void onAnimationEnd() {
                onSwiperAnimationEnd();
            }
        };
        m_swiper = new SwipeFlipper(this, R.id.swipe_ads, flipperCallback) {
            @Override
            public void gotoPageIfIdle(final int pageNum) {
                // Each navigation override skips the request while animating, so a move is never
                // started mid-animation. For example, showNext on page 2 preloads index 3 and then
                // advances.
                if (!isAnimating()) {
                    preLoadView(pageNum);
                    super.gotoPageIfIdle(pageNum);
                }
            }

            @Override
            public void showNext() {
                if (!isAnimating()) {
                    preLoadView(m_swiper.getCurrentPage() + 1);
                    super.showNext();
                }
            }

            @Override
            public void showPrevious() {
                if (!isAnimating()) {
                    preLoadView(m_swiper.getCurrentPage() - 1);
                    super.showPrevious();
                }
            }
        };
    }

    public void onAfterSwiperChange() {
        updatePageIndicator();
    }

    private ImageView createImageView(Rect imageSize, Bitmap bitmap) {
        ImageView imageView = new ImageHolderView(this);
        setBitmap(imageSize, bitmap, imageView);
        return imageView;
    }

    public void preLoadView(int loadIndex) {
        int viewsCount = m_swiper.getPageCount();
        int currentIndex = m_swiper.getCurrentPage();

        Logger2.log("preLoadView(loadIndex=" + loadIndex + ") viewsCount=" + viewsCount + "; currentIndex=" + currentIndex);
        // Indexes outside 0 to count minus one return early; for example, showPrevious on page 0
        // passes -1.
        if (loadIndex < 0 || loadIndex >= viewsCount) {
            return;
        }

        getAdBrowser();
        throw null;
    }

    public void populateImages(int pageNum) {
        getImageSize(BaseUIUtil.getDisplayMetricsFor(this));
        getAdBrowser();
    }

    public AdBrowser getAdBrowser() {
        m_subscription.loadAdBrowser();
        return null;
    }

    @Override
    public void setBitmap(Rect imageSize, Bitmap bitmap, ImageView imageView) {
        // A null bitmap shows the empty drawable instead of going to the base scaling.
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.empty);
        } else {
            super.setBitmap(imageSize, bitmap, imageView);
        }
    }

    public void onImagesUpdated() {
        // During an animation the refresh waits for onSwiperAnimationEnd, though the indicator is
        // still updated at once.
        if (m_swiper.isAnimating()) {
            Logger2.log("onImagesUpdated inAnimation -> delayImagesUpdate");
            m_delayImagesUpdate = true;
            updatePageIndicator();
        } else {
            m_delayImagesUpdate = false;
            Logger2.log("onImagesUpdated !inAnimation -> onImagesUpdatedInt");
            onImagesUpdatedInt();
        }
    }

    public void onImagesUpdatedInt() {
        populateImages(getCurrentPageIndex());
        updatePageIndicator();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go only to the swiper's gesture handling, and its result is returned.
        return m_swiper.onTouchGesture(event);
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription == null ? super.getSubscription() : m_subscription;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // The swiper gets the key first; the base class sees it only if the swiper does not
        // consume it.
        if (m_swiper.onKey(null, keyCode, e)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The next item is enabled when the swiper has a next page, and the previous item when it
        // has a previous page.
        boolean isFirstPage = m_swiper.hasNext();
        menu.findItem(R.id.next_about_page).setEnabled(isFirstPage);

        boolean isLastPage = m_swiper.hasPrevious();
        menu.findItem(R.id.prev_about_page).setEnabled(isLastPage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.prev_about_page:
                m_swiper.showPrevious();
                return true;
            case R.id.next_about_page:
                m_swiper.showNext();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // An existing subscription found by locateSubscription is reused, otherwise a new one is
        // created, and either one is registered.
        BaseAdImageSubscription subscriptionFound = (BaseAdImageSubscription) locateSubscription();
        m_subscription = subscriptionFound != null ? (T) subscriptionFound : createSubscription();
        SubscriptionKeys.registerSubscription(m_subscription);
    }

    @Override
    public void onDestroyGuarded() {
        // The swiper is null if setupSwiper never ran, so its pages are only cleaned when it
        // exists.
        if (m_swiper != null) {
            removeAllSwiperViews();
        }
        super.onDestroyGuarded();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // AboutActivity reads this key back in onCreateGuarded.
        outState.putInt("atws.activity.image.aboutPageNumber", getCurrentPageIndex());
    }

    public void onSwiperAnimationEnd() {
        Logger2.log("onSwiperAnimationEnd delayImagesUpdate=" + m_delayImagesUpdate);
        if (m_delayImagesUpdate) {
            m_delayImagesUpdate = false;
            onImagesUpdatedInt();
        }
        View view = m_swiper.getCurrentView();
        if (view == null) {
            return;
        }
        // The 50 ms delay lets cleanup run after the animation settles. The current index and
        // count are read again inside the task; for example, with 4 pages and current page 1,
        // pages 0, 2 and 3 are cleaned.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentIndex = m_swiper.getCurrentPage();
                int viewsCount = m_swiper.getPageCount();
                Logger2.log("onSwiperAnimationEnd().post() currentIndex=" + currentIndex + "; viewsCount=" + viewsCount);
                for (int i = 0; i < viewsCount; i++) {
                    if (currentIndex != i) {
                        View view = m_swiper.getPage(i);
                        Logger2.log(" cleanupView at index " + i);
                        cleanupView(view);
                    }
                }
            }

        }, 50L);
    }

    public void removeAllSwiperViews() {
        // Each page is cleaned before the swiper drops all of its pages.
        for (View view : m_swiper.getPages()) {
            cleanupView(view);
        }
        m_swiper.removeAllPages();
    }

}
