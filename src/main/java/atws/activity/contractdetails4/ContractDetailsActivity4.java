/*
 * Shows contract details as a carousel of ContractDetailsFragment4 pages in a ViewPager2 with a
 * tab indicator. Swiping is off, so pages change only through a fake drag that the activity drives
 * from touches above the toolbar's bottom edge. A nested activity subscription records the child
 * subscription keys that pages register, grouped by page index. When the selected page changes, it
 * unsubscribes children on pages more than OFFSCREEN_PAGES_LIMIT away, and on destroy it releases
 * every recorded child. Back, dialog and config menu callbacks go to the resumed page, while
 * bulletins, privacy mode and activity results go to every page.
 */
package atws.activity.contractdetails4;

import app.bridge.SubscriptionKeys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.contract.select.ContractSelectedParcelable;
import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;
import app.root.UiHelper;

import atws.activity.base.BaseActivity;
import atws.activity.base.SharedBaseFragment;
import atws.activity.base.SubscriptionFragment;
import atws.activity.contractdetails.ActivityHost;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.bulletin.BulletinsMessageHandler;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.OrderHelper;

import com.google.android.material.tabs.TabLayout;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import orders.OrderRecord3;

import text.Logger;

import utils.SimpleLogger;

/**
 * Hosts the pager and acts as the host the pages call back into, both to register their
 * subscriptions and to reach the config menu.
 */
public class ContractDetailsActivity4 extends BaseActivity<ContractDetailsActivity4.ContractDetailsSubscription> implements ConfigMenuHost, ActivityHost, SubscriptionHost {

    /**
     * Activity-level subscription that holds no data of its own and only tracks the keys of child
     * subscriptions under the page index that registered them.
     */
    public static class ContractDetailsSubscription extends ActivitySubscription {

        /**
         * Index of the selected page, the centre of the window used by unsubscribeOutOfWindow. It
         * changes only through setCurrentIndex while paging is allowed, so otherwise it stays 0.
         */
        public int currentIndex = 0;
        /**
         * Page index to keys registered by that page. Keys stay here after an out-of-window
         * unsubscribe and are removed only by destroyChildren.
         */
        public final Map<Integer, Set<BaseSubscription.SubscriptionKey>> subscriptionsByIndex = new HashMap<>();
        /**
         * Orders keys so that those with SUBCRIBE_FIRST_UNSUBSCRIBE_LAST priority come after all
         * others when unsubscribing or releasing.
         */
        public final Comparator<BaseSubscription.SubscriptionKey> comparator = (left, right) -> compareByPriority(left, right);

        public ContractDetailsSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
            super(subscriptionKey);
            // Registers this instance with SubscriptionKeys, whose find is used below to turn
            // recorded keys back into live subscriptions.
            SubscriptionKeys.register(this);
        }

        /**
         * Returns 1 when only the left key has SUBCRIBE_FIRST_UNSUBSCRIBE_LAST priority and -1
         * when the priorities differ otherwise, so an ascending sort puts such keys at the end.
         */
        public static int compareByPriority(BaseSubscription.SubscriptionKey left, BaseSubscription.SubscriptionKey right) {
            if (left.priority() == right.priority()) {
                return 0;
            } else if (left.priority() == BaseSubscription.ProcessPriority.SUBCRIBE_FIRST_UNSUBSCRIBE_LAST) {
                return 1;
            } else {
                return -1;
            }
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        /**
         * With paging disabled the call is ignored, so neither the index nor any child
         * subscription changes.
         */
        public void setCurrentIndex(int index) {
            if (!AllowedFeatures.contractDetailsPaging()) {
                logger().log(".currentScreenIndex Contract details paging is not allowed");
                return;
            }
            currentIndex = index;
            // Runs after the index is stored so that the window is measured around the new page.
            unsubscribeOutOfWindow();
        }

        @Override
        public void onUnsubscribe() {
        }

        @Override
        public void onSubscribe() {
        }

        /**
         * Flattens the keys of all pages, sorts them by priority, and releases every subscription
         * SubscriptionKeys can still find, skipping keys that no longer resolve. It then empties
         * the map before the base destroy.
         */
        public void destroyChildren(ContractDetailsActivity4 activity) {
            logger().debug(".destroy");
            subscriptionsByIndex.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .sorted(comparator)
                    .map(SubscriptionKeys::find)
                    .filter(Objects::nonNull)
                    .forEach(ContractDetailsSubscription::detachSubscription);
            subscriptionsByIndex.clear();
            super.destroy(activity);
        }

        @Override
        public void destroy(Activity activity) {
            // The cast throws unless the activity passed in is a ContractDetailsActivity4.
            destroyChildren((ContractDetailsActivity4) activity);
        }

        public final Set<BaseSubscription.SubscriptionKey> getChildSet(int index) {
            // Creates an empty set the first time an index is seen, so callers never get null.
            return subscriptionsByIndex.computeIfAbsent(index, ContractDetailsSubscription::newIndexSet);
        }

        public final void addChildSubscription(BaseSubscription subscription, int index) {
            logger().debug(".registerChildSubscription. CD index: " + currentIndex + " Subscription key: " + subscription.key());
            // Being a HashSet, a key registered twice for the same page is kept once.
            getChildSet(index).add(subscription.key());
        }

        public static void detachSubscription(BaseSubscription s) {
            // Release is called with a null activity.
            s.release(null);
        }

        public void registerChildSubscription(BaseSubscription subscription, int index) {
            if (!AllowedFeatures.contractDetailsPaging()) {
                logger().log(".registerChildSubscription Contract details paging is not allowed");
                return;
            }
            // The key is recorded inside the task handed to postTask, not directly in this call.
            // Nothing is recorded when paging is disabled.
            postTask(() -> {
                addChildSubscription(subscription, index);
            });
        }

        // True for pages farther from the current one than the offscreen page limit
        public final boolean isOutsideWindow(Integer idx) {
            // With currentIndex 3 and a limit of 1, indexes 2 to 4 are inside, while 0, 1 and 5
            // are outside.
            return (idx < currentIndex - OFFSCREEN_PAGES_LIMIT) || (idx > currentIndex + OFFSCREEN_PAGES_LIMIT);
        }

        public final Set<BaseSubscription.SubscriptionKey> getChildKeys(Integer idx) {
            logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren filtered idx: " + idx);
            // Returns null for an index that never registered anything.
            return subscriptionsByIndex.get(idx);
        }

        public final void unsubscribeChild(BaseSubscription.SubscriptionKey subscriptionKey) {
            BaseSubscription subscription = SubscriptionKeys.find(subscriptionKey);
            if (subscription != null) {
                // Only unsubscribes with false; the subscription is not released and its key stays
                // recorded.
                subscription.unsubscribe(false);
                logger().debug("ContractDetailsActivitySubscription4.unsubscribeChildren unsubscribed subscription: " + subscription);
            } else {
                logger().err("ContractDetailsActivitySubscription4.unsubscribeChildren. Can't find subscription for the key: " + subscriptionKey);
            }
        }

        /**
         * Takes out-of-window indexes in ascending order and flattens their keys. It then re-sorts
         * all keys by priority, so SUBCRIBE_FIRST_UNSUBSCRIBE_LAST keys from every page go last.
         * Within one priority the page order is kept because sorting an ordered stream is stable.
         * For example, with current index 3 and pages 0, 1 and 5 holding keys, those pages' keys
         * are unsubscribed and pages 2 to 4 are untouched.
         */
        public final void unsubscribeOutOfWindow() {
            subscriptionsByIndex.keySet()
                    .stream()
                    .filter(this::isOutsideWindow)
                    .sorted()
                    .map(this::getChildKeys)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .sorted(comparator)
                    .forEach(this::unsubscribeChild);
        }

        /**
         * The index argument is ignored; it exists only to fit computeIfAbsent.
         */
        public static Set<BaseSubscription.SubscriptionKey> newIndexSet(Integer idx) {
            return new HashSet<>();
        }

        @Override
        public String loggerName() {
            return "ContractDetailsActivitySubscription4";
        }

        public static int currentIndexOf(ContractDetailsActivity4.ContractDetailsSubscription subscription) {
            return subscription.currentIndex;
        }

    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean allowOnLayoutChanged() {
        return true;
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Repositions the tooltip against the resumed page's config menu view, and only while the
        // tooltip is showing. The changed view must be a FrameLayout for the cast.
        SharedBaseFragment activeFrag = findActiveFragment();
        View toolbar = activeFrag != null ? activeFrag.findViewById(R.id.page_config_menu) : null;
        if (m_toolTip != null && toolbar != null && m_toolTip.state() == Tooltip.State.SHOWING) {
            m_toolTip.reposition((FrameLayout) v, toolbar);
        }
    }

    @Override
    public void setupPrivacyMode(boolean isInPrivateMode) {
        // Every page fragment, resumed or not, reapplies privacy mode through its own no-argument
        // method.
        findAllFragments().forEach(ContractDetailsFragment4::setupPrivacyMode);
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void childNavigation(boolean back) {
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        ContractDetailsFragment4 activeFragment = findActiveFragment();

        // Falls back to an empty list when no page is resumed or the page returns null, so callers
        // always get a list.
        List<PageConfigContext> list = activeFragment != null ? activeFragment.configItemsList() : null;
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Synchronized so that concurrent callers share one instance; the object is created once and
     * then reused.
     */
    private synchronized ContractDetailsSubscription createSubscription() {
        if (m_subscription == null) {
            m_subscription = new ContractDetailsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public ContractDetailsSubscription getSubscription() {
        // Order of lookup is the cached field, then the inherited locateSubscription, then a new
        // one. A located subscription is not stored in m_subscription, so later calls repeat the
        // lookup.
        ContractDetailsSubscription subscription = m_subscription;
        if (subscription != null) {
            return subscription;
        }
        ContractDetailsSubscription located = locateSubscription();
        return located != null ? located : createSubscription();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onBackPressed() {
        ContractDetailsFragment4 activeFragment = findActiveFragment();
        // The resumed page gets the first chance at back; the activity handles it only if the page
        // does not consume it.
        if (activeFragment != null && activeFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        ContractDetailsFragment4 activeFragment = findActiveFragment();
        if (activeFragment == null) {
            // Falls back to any added page so that dialogs can still be built when no page is
            // resumed.
            activeFragment = findAddedFragment();
        }
        Dialog dialog = activeFragment != null ? activeFragment.onCreateDialog(id, args, this) : null;
        // Uses the base dialog when no page exists or the page returns null for this id.
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ContractDetailsFragment4 activeFragment = findActiveFragment();
        if (activeFragment == null) {
            activeFragment = findAddedFragment();
        }

        if (activeFragment != null) {
            activeFragment.onPrepareDialog(id, dialog, args);
        }
        // Runs after the page's preparation, even when a page prepared the dialog.
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();

        setContentView(R.layout.contract_details_activity_4);

        m_viewPager = findViewById(R.id.viewpager);
        m_pagerAdapter = new ContractDetails4CarouselAdapter(this, getIntent().getExtras());
        // Swipe input is off, so paging happens only through the fake drag in
        // handlePagingTouchEvent.
        m_viewPager.setUserInputEnabled(false);
        // Same limit as the subscription window, so pages kept alive by the pager are the ones
        // whose children stay subscribed.
        m_viewPager.setOffscreenPageLimit(OFFSCREEN_PAGES_LIMIT);

        m_indicator = findViewById(R.id.indicator);
        m_viewPager.setAdapter(m_pagerAdapter);
        new IndicatorTabMediator(m_indicator, m_viewPager, (tab, position) -> {
            // Tabs only indicate the position; making them unclickable stops taps from switching
            // pages.
            tab.view.setClickable(false);
        }).attach();

        ViewGroup.MarginLayoutParams indicatorLayoutParams = (ViewGroup.MarginLayoutParams) m_indicator.getLayoutParams();
        // The top margin is the action bar height minus the indicator height, which sets the
        // indicator's bottom at the action bar height.
        indicatorLayoutParams.topMargin = ResourceStrings.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) - ResourceStrings.getDimensionPixelSize(R.dimen.cd4_carousel_indicator_height);

        if (m_pagerAdapter.getItemCount() < 2) {
            m_indicator.setVisibility(View.GONE);
            // A single page hides the indicator and pins the index to 0.
            getSubscription().setCurrentIndex(0);
        } else {
            // A fresh start uses the adapter's initial position. After recreation it uses the
            // index already kept in the subscription.
            int index = (savedInstanceState == null) ? m_pagerAdapter.initialPosition() : getSubscription().getCurrentIndex();
            m_viewPager.setCurrentItem(index, false);
            getSubscription().setCurrentIndex(index);
            // Selecting the tab is deferred by 100 ms through the indicator's postDelayed.
            m_indicator.postDelayed(() -> m_indicator.getTabAt(index).select(), 100);
        }

        m_gestureOverlayView = findViewById(R.id.touchOverlay);
        // All four gesture callbacks forward the same event; handlePagingTouchEvent tells them
        // apart by the event's action.
        m_gestureOverlayView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            @Override
            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }

            @Override
            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                forwardGestureEvent(ContractDetailsActivity4.this, event);
            }
        });
    }

    @Override
    public void onDestroyGuarded() {
        if (m_viewPager != null) {
            // The adapter is detached from the pager before the references are dropped.
            m_viewPager.setAdapter(null);
            m_viewPager = null;
        }
        m_pagerAdapter = null;
        m_toolTip = null;
        super.onDestroyGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        applyConfigIconVisibility();
        if (AppConfig.instance.isShowLegacyContractDetails()) {
            // Opening the legacy screen finishes this activity, so the page callback is not
            // registered.
            openLegacyContractDetails();
        } else if (m_viewPager != null) {
            // Registered on resume and removed in onPause, so the selected index follows the pager
            // only while resumed and the callback is never registered twice.
            m_viewPager.registerOnPageChangeCallback(m_pageChangeCallback);
        }
    }

    @Override
    public void onPause() {
        if (m_viewPager != null) {
            m_viewPager.unregisterOnPageChangeCallback(m_pageChangeCallback);
        }
        super.onPause();
    }

    @Override
    public void onBulletinsUpdated(BulletinsMessageHandler bulletinsHandler) {
        super.onBulletinsUpdated(bulletinsHandler);
        findAllFragments().forEach(fragment -> fragment.onBulletinsUpdated(bulletinsHandler));
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Goes to every SubscriptionFragment in the manager, not only the carousel pages.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubscriptionFragment) {
                ((SubscriptionFragment) fragment).storagePermissionsChanged(granted);
            }
        }
    }

    public void openLegacyContractDetails() {
        Class chartClass = NavigationHub.instance().getChartClass();
        Intent startIntent = new Intent(TwsApp.instance(), chartClass);
        // Contracts are cached by the counter extra of this intent; Integer.MIN_VALUE is used when
        // that extra is missing.
        ContractSelectedParcelable[] contractSelectedArr = OrderHelper.getCachedContracts(getIntent().getIntExtra("atws.intent.counter", Integer.MIN_VALUE));
        // The new intent carries the adapter's arguments for the current page.
        startIntent.putExtras(m_pagerAdapter.buildArguments(ContractDetailsSubscription.currentIndexOf(getSubscription())));
        if (contractSelectedArr != null) {
            // Re-caches the same contracts under the counter carried by the new intent, so the
            // next screen can look them up.
            OrderHelper.setCachedContracts(startIntent.getIntExtra("atws.intent.counter", Integer.MIN_VALUE), contractSelectedArr);
        }
        startActivity(startIntent);
        // Finishes the activity so that back does not return to the carousel.
        finish();
    }

    @Override
    public void registerSubscription(BaseSubscription subscription, int index) {
        // The page index decides which window the subscription belongs to for later out-of-window
        // unsubscribes.
        getSubscription().registerChildSubscription(subscription, index);
    }

    private ContractDetailsFragment4 findAddedFragment() {
        // Returns the first added page in fragment manager order, or null.
        return findAllFragments()
                .filter(Fragment::isAdded)
                .findFirst()
                .orElse(null);
    }

    private ContractDetailsFragment4 findActiveFragment() {
        // Returns the first resumed page, treated as the page in view. It is null when none is
        // resumed, for example while paused.
        return findAllFragments()
                .filter(Fragment::isResumed)
                .findFirst()
                .orElse(null);
    }

    private Stream<ContractDetailsFragment4> findAllFragments() {
        return getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContractDetailsFragment4)
                .map(f -> (ContractDetailsFragment4) f);
    }

    @Override
    public List<View> feedbackViewsOutsideToolbar() {
        // Collects from every page, dropping pages that have no such view.
        return findAllFragments()
                .map(ContractDetailsFragment4::feedbackView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public List<View> notificationViewsOutsideToolbar() {
        return findAllFragments()
                .map(ContractDetailsFragment4::notificationsView)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        // The result goes to the base class first and then to every page; each page decides
        // whether the request code is its own.
        findAllFragments().forEach(fragment -> fragment.onActivityResultGuarded(requestCode, resultCode, data));
    }

    @Override
    public String screenNameForFeedback() {
        return "Contract Details";
    }

    public void openOrderEditActivity(OrderRecord3 orderRecord, Double activeOrderPrice) {
        // The order is opened through roRwSwitchLogic rather than by starting the intent directly.
        final Intent startBareIntent = BaseOrderEditFragment.getStartIntent(this, orderRecord, true, activeOrderPrice);
        roRwSwitchLogic().launch(startBareIntent);
    }

    public static void forwardGestureEvent(ContractDetailsActivity4 activity, MotionEvent motionEvent) {
        activity.handlePagingTouchEvent(motionEvent);
    }

    private void handlePagingTouchEvent(MotionEvent event) {
        if (!AllowedFeatures.contractDetailsPaging()) {
            return;
        }

        if (m_viewPager == null) {
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!m_viewPager.isFakeDragging()
                    && event.getRawY() < pagingTouchMaxValue()) {
                    m_viewPager.beginFakeDrag();
                    m_lastTouchValue = event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_viewPager.isFakeDragging()) {
                    // The toolbar is disabled while dragging, so a drag that starts on it is not
                    // also taken as a tap.
                    toolbarEnabled(false);
                    float touchValue = event.getX();
                    // Drags by the change in x since the last event. For example, going from x=200
                    // to x=180 calls fakeDragBy(-20).
                    float dragValue = touchValue - m_lastTouchValue;
                    m_viewPager.fakeDragBy(dragValue);
                    m_lastTouchValue = touchValue;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel both re-enable the toolbar and end the drag, whether or not a drag
                // was started.
                toolbarEnabled(true);
                m_viewPager.endFakeDrag();
        }
    }

    /**
     * Returns the screen y of the toolbar's bottom edge. For example, a toolbar at y=100 with
     * height 150 gives 250, so a touch at rawY 240 starts a drag and 260 does not. It returns 0
     * when no page or toolbar is found, which blocks drags for on-screen touches.
     */
    private float pagingTouchMaxValue() {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null) {
            m_logger.err(".pagingTouchMaxValue activeFrag is null");
            return 0;
        }
        View toolbar = activeFrag.toolbar();
        if (toolbar == null) {
            m_logger.err(".pagingTouchMaxValue toolbar is null");
            return 0;
        }
        int[] locationOnScreen = new int[2];
        toolbar.getLocationOnScreen(locationOnScreen);
        return locationOnScreen[1] + toolbar.getHeight();
    }

    private void toolbarEnabled(boolean flag) {
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag == null) {
            m_logger.err(".toolbarEnabled activeFrag is null");
            return;
        }
        View toolbar = activeFrag.toolbar();
        if (toolbar == null) {
            m_logger.err(".toolbarEnabled toolbar is null");
            return;
        }
        toolbar.setEnabled(flag);
    }

    /**
     * Keeps the subscription's index in step with the pager, which also triggers unsubscribing
     * pages outside the window.
     */
    public class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int index) {
            super.onPageSelected(index);
            getSubscription().setCurrentIndex(index);
        }
    }

    @Override
    public void onConfigMenuDismissed() {
        super.onConfigMenuDismissed();
        ContractDetailsFragment4 activeFragment = findActiveFragment();
        if (activeFragment != null) {
            // Only the resumed page is told that the menu closed.
            activeFragment.onConfigMenuDismissed();
        }
    }

    @Override
    public void onConfigurationChangeGuarded(Configuration newConfig) {
        super.onConfigurationChangeGuarded(newConfig);

        final ViewPager2 pager = m_viewPager;

        // No refresh happens with a single page or when there is no adapter.
        if (m_pagerAdapter == null || m_pagerAdapter.getItemCount() <= 1) {
            return;
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                if (pager != null) {
                    // Only landscape and portrait trigger the refresh; other orientation values
                    // are ignored.
                    UiHelper.refreshViewPagerAdapter(pager, Collections.singletonList(m_pageChangeCallback), m_logger);
                }
                break;
        }
    }

    @Override
    public BaseSubscription locateSubscription(ContractDetails4SectionDescriptor container) {
        // Searches only the resumed page's child fragments for the details fragment whose tag
        // equals the descriptor's tag. It returns null when there is no resumed page or no match.
        String fragmentTag = container.fragmentTag();
        ContractDetailsFragment4 activeFrag = findActiveFragment();
        if (activeFrag != null) {
            ContractDetails4Fragment frag = (ContractDetails4Fragment) ContractDetails4Fragment.collectDetailsFragments(activeFrag.getChildFragmentManager()).stream()
                    .filter(f -> fragmentTag.equals(f.getTag()))
                    .findFirst()
                    .orElse(null);
            if (frag != null) {
                return frag.getSubscription();
            }
        }
        return null;
    }

    /**
     * Touch surface whose gestures drive the pager's fake drag.
     */
    private GestureOverlayView m_gestureOverlayView;
    private ViewPager2 m_viewPager;
    private TabLayout m_indicator;
    private ContractDetails4CarouselAdapter m_pagerAdapter;
    private Tooltip m_toolTip;
    private ContractDetailsSubscription m_subscription;
    /**
     * The instance hash code in the logger name tells log lines from different instances apart.
     */
    private final Logger m_logger = new SimpleLogger("ContractDetailsActivity4@" + hashCode());
    /**
     * One instance, so unregister in onPause removes exactly what onResumeGuarded registered.
     */
    private final ViewPager2.OnPageChangeCallback m_pageChangeCallback = new PageChangeCallback();
    /**
     * x of the last touch during a fake drag; it is first set on the down event that starts a
     * drag.
     */
    private float m_lastTouchValue = -1.0f;

    /**
     * Shared by the pager's offscreen limit and the subscription window, so changing it changes
     * both.
     */
    private static final int OFFSCREEN_PAGES_LIMIT = 1;
}
