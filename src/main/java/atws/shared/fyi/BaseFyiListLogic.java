/*
 * Drives a list of FYI notifications on a host screen: the constructor builds the adapter from the
 * host's table model and wires it, a click listener and a scroll listener to the host's list view.
 * Row clicks and pending notification ids become disclaimer requests on the host's subscription,
 * each tagged with an origin, and the adapter calls back to scroll to a row it has expanded. The
 * inner listener is a small state machine over scroll, scroll-state and touch events that loads
 * more FYIs when the user drags again at the bottom. Static helpers carry an FYI log id from one
 * activity to the next in an intent extra.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import atws.shared.app.BaseClient;
import atws.shared.ui.table.ScrollControlListView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ResultCallback;

import control.ConnectionController;

import feature.fyi.lib.model.FYINotification;

import resources.StringIds;

import fyi.FyiDataService;

import app.navigation.NavigationHub;

import text.StringUtils;

import utils.Logger2;

public abstract class BaseFyiListLogic {

    public final BaseFyiTableModelAdapter adapter;
    /**
     * Supplies the activity, list view, content view and subscription used by every method here.
     */
    public final FyiScreen host;

    /**
     * Registered both as scroll and as touch listener in the constructor.
     */
    public final ScrollMoreLoaderListener scrollListener = new ScrollMoreLoaderListener();
    /**
     * Position indexes the adapter's visible rows. The load-more row fetches the next page; any
     * other row records its position as the list's bottom position and asks the subscription for
     * that FYI's disclaimer with origin ROW_CLICK.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, View view, int position, long id) {
            FyiTableRow row = (FyiTableRow) getAdapter().getVisibleRows().get(position);
            if (row.isLoadMoreRow()) {
                loadMoreFyis();
            } else {
                host.listView().setBottomPosition(position);
                host.subscription().requestDisclaimer(BaseFyiTableModelAdapter.Origin.ROW_CLICK, row.getItem().getId());
            }
        }
    };

    /**
     * itemClickListener and scrollListener already exist when this body runs, as field
     * initializers come first. createAdapter is called from here, before any subclass field
     * initializers, so an implementation can rely only on its arguments.
     */
    public BaseFyiListLogic(FyiScreen host) {
        this.host = host;
        FyiListTableModel model = host.subscription().getTableModel();
        adapter = createAdapter(host.activity(), model);
        // The adapter runs this after it auto-expands a matched row, so the list scrolls to the
        // row it opened.
        adapter.setExpandCallback(new Runnable() {
            @Override
            public void run() {
                scrollToSelectedRow();
            }
        });

        ScrollControlListView list = host.listView();
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        list.setOnScrollListener(scrollListener);
        // The touch path matters too: ACTION_UP moves the load-more state machine just like an
        // idle scroll state.
        list.setOnTouchListener(scrollListener);
        BaseUIUtil.attachEmptyView(host.contentView(), list, adapter);
    }

    public BaseFyiTableModelAdapter getAdapter() {
        return adapter;
    }

    public abstract BaseFyiTableModelAdapter createAdapter(Activity activity, FyiListTableModel model);

    /**
     * Uses origin ON_RESUME_NOTIFICATION; nothing is requested when the host has no pending id.
     */
    public void expandPendingFyi() {
        String pendingFyiId = host.fyiIdToExpand();
        if (StringUtils.isNotEmpty(pendingFyiId)) {
            host.subscription().requestDisclaimer(BaseFyiTableModelAdapter.Origin.ON_RESUME_NOTIFICATION, pendingFyiId);
        }
    }

    /**
     * Does nothing when there is no FYI handler or it reports nothing more to load. The loading
     * message is put into the table model before the request is sent.
     */
    public final void loadMoreFyis() {
        FyiDataService fh = BaseClient.getInstance().getFyiHandler();
        if (fh != null && fh.canLoadMore()) {
            host.subscription().getTableModel().showLoadingMessage(StringIds.LOADING);
            fh.loadMore();
        }
    }

    /**
     * When the expanded row is not among the visible rows, indexOf gives -1 and the list position
     * is left as it is.
     */
    public final void scrollToSelectedRow() {
        FyiTableRow selectedRow = (FyiTableRow) adapter.getExpandedRow();
        if (selectedRow != null) {
            int index = adapter.getVisibleRows().indexOf(selectedRow);
            Logger2.debug(String.format("FyiListLogic scrolling to row# %s, %s", index, selectedRow.getItem()));
            if (index >= 0) {
                host.listView().setSelectedPosition(index);
            }
        }
    }

    /**
     * Without a need for full authentication the callback gets the host activity at once;
     * otherwise the host receives the callback and handles authentication.
     */
    public void ensureAuthenticated(ResultCallback callback) {
        if (NavigationHub.getLoginIntents().requiresFullAuthentication()) {
            host.startFullAuthenticationIfNeeded(callback);
        } else {
            callback.onResult(host.activity());
        }
    }

    /**
     * A missing current row is logged as an error; a missing FYI handler is skipped without a log.
     */
    public void subscribeToSelectedFyi() {
        FyiTableRow selectedRow = (FyiTableRow) adapter.getCurrentState();
        if (selectedRow != null) {
            FYINotification notification = selectedRow.getItem().getNotification();
            FyiDataService fyiHandler = BaseClient.getInstance().getFyiHandler();
            if (fyiHandler != null) {
                fyiHandler.subscribeFyi(notification);
            }
        } else {
            Logger2.err("FyiListLogic: failed to subscribe for FYI since no expander row in table adapter.");
        }
    }

    public FyiSubscriptionBase getSubscription() {
        return host.subscription();
    }

    /**
     * Steps of the load-more gesture: NORMAL until the last row is in view, LAST_IS_VISIBLE while
     * it is, BOTTOM once the user has stopped there, BOTTOM_SCROLL while a new drag starts from
     * the bottom.
     */
    public enum ListState {
        NORMAL,
        LAST_IS_VISIBLE,
        BOTTOM,
        BOTTOM_SCROLL
    }

    /**
     * Loads more only on a second drag at the bottom: LAST_IS_VISIBLE becomes BOTTOM on idle or
     * finger up, a touch scroll then gives BOTTOM_SCROLL, and idle or finger up from there resets
     * to NORMAL and calls loadMoreFyis. A fling in either bottom state goes back to
     * LAST_IS_VISIBLE.
     */
    public class ScrollMoreLoaderListener implements AbsListView.OnScrollListener, View.OnTouchListener {

        public ListState scrollState = ListState.NORMAL;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the visible range reaches the end, e.g. first 7 + visible 3 == total 10;
            // an empty list also counts, since 0 + 0 == 0.
            boolean currentLastTotallyVisible = (firstVisibleItem + visibleItemCount == totalItemCount);
            switch (scrollState) {
                case NORMAL:
                    if (currentLastTotallyVisible) {
                        scrollState = ListState.LAST_IS_VISIBLE;
                    }
                    break;
                case LAST_IS_VISIBLE:
                    if (!currentLastTotallyVisible) {
                        scrollState = ListState.NORMAL;
                    }
                    break;
                // Any scroll callback in a bottom state drops back, so a load fires only if the
                // release arrives with no onScroll in between.
                case BOTTOM:
                    scrollState = currentLastTotallyVisible ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                case BOTTOM_SCROLL:
                    scrollState = currentLastTotallyVisible ? ListState.LAST_IS_VISIBLE : ListState.NORMAL;
                    break;
                default:
                    Logger2.err("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (this.scrollState) {
                case NORMAL:
                    break;
                case LAST_IS_VISIBLE:
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        this.scrollState = ListState.BOTTOM;
                    }
                    break;
                case BOTTOM:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            this.scrollState = ListState.BOTTOM_SCROLL;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            this.scrollState = ListState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;
                case BOTTOM_SCROLL:
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            this.scrollState = ListState.NORMAL;
                            loadMoreFyis();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            this.scrollState = ListState.LAST_IS_VISIBLE;
                            break;
                    }
                    break;
                default:
                    Logger2.err("Unknown state in ListScrollListenerMoreLoader.");
                    break;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_UP is examined; other actions leave the state unchanged.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (scrollState) {
                    case NORMAL:
                    case BOTTOM:
                        break;
                    case LAST_IS_VISIBLE:
                        scrollState = ListState.BOTTOM;
                        break;
                    case BOTTOM_SCROLL:
                        scrollState = ListState.NORMAL;
                        loadMoreFyis();
                        break;
                    default:
                        Logger2.err("Unknown state in ListScrollListenerMoreLoader.");
                        break;
                }
            }
            // Returns false so the list still receives the event and scrolls normally.
            return false;
        }
    }

    /**
     * Falls back to the connection's last route info when this activity was not started with a log
     * id; the extra is put only when one of the two is non-empty.
     */
    public static void putLogIdExtra(Activity fyiActivity, Intent intent) {
        String logId = getLogIdFromIntent(fyiActivity);
        if (StringUtils.isEmpty(logId)) {
            logId = ConnectionController.getInstance().getLastRouteInfo();
        }
        if (StringUtils.isNotEmpty(logId)) {
            intent.putExtra("atws.fyi.log_id", logId);
        }
    }

    /** An activity opened from one that shows an FYI keeps that FYI's log id. */
    public static void prepareIntent(Activity from, Intent intent) {
        String logId = getLogIdFromIntent(from);
        // An extra already present on the target intent is kept, not overwritten.
        if (StringUtils.isNotEmpty(logId) && !intent.hasExtra("atws.fyi.log_id")) {
            intent.putExtra("atws.fyi.log_id", logId);
        }
    }

    /**
     * Same fallback as putLogIdExtra, but the result is null only when the fallback is null too;
     * an empty route info still yields an intent for the FYI activity class.
     */
    public static Intent createFyiIntent(Activity from) {
        String fyiId = getLogIdFromIntent(from);
        if (StringUtils.isEmpty(fyiId)) {
            fyiId = ConnectionController.getInstance().getLastRouteInfo();
        }
        if (fyiId != null) {
            Logger2.info("FyiListLogic: opening FyiActivity to display FYI with ID=" + fyiId, true);
            Intent intent = new Intent(from, NavigationHub.getLaunchIntents().getFyiClass());
            intent.putExtra("atws.fyi.log_id", fyiId);
            return intent;
        } else {
            return null;
        }
    }

    public static String getLogIdFromIntent(Activity from) {
        // No launch intent, no extras or no such key all give null.
        Intent launchedWith = from.getIntent();
        Bundle params = launchedWith != null ? launchedWith.getExtras() : null;
        return params != null ? params.getString("atws.fyi.log_id") : null;
    }

    public static boolean isFromSystemNotify(Bundle savedState) {
        // False for a null saved state or when the flag was never stored.
        return savedState != null && savedState.getBoolean("atws.fyi.from.system_notify", false);
    }
}
