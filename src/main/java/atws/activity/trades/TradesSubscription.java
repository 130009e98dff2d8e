/*
 * Holds the state of the trades subscription: the trade-type flags, the selected filter index and
 * filter, a busy flag published as LiveData, and a TradesDataModel. The data model's callbacks
 * read those flags and post work to the UI thread. Model updates and resubscribes are passed to
 * the host fragment only when it is a TradesFragment. A filter change clears the loaded trades and
 * then either resubscribes at once or, while unsubscribed, marks that the next onSubscribe should
 * tell the fragment as if it had resubscribed. onSubscribe and onUnsubscribe start and stop the
 * data model with the current filter.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.counters.BaseOrdersSubscription;
import app.marketdata.IntFlags;
import app.marketdata.IntFlagsUtils;
import app.orders.NormalizedKey;

import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.ResultCallback;

import filters.SearchFilterFactory;

import text.StringUtils;

/**
 * Represents trade subscription
 */
public class TradesSubscription extends BaseOrdersSubscription {

    /**
     * Read by the data model through getTradeType; updateTradeFilter replaces the object rather
     * than changing it.
     */
    public IntFlags tradeFilter = new IntFlags();

    public int filterIndex; //index of selected filter

    /**
     * Set when the filter changes while unsubscribed; onSubscribe reads it and clears it.
     */
    private boolean m_needsResubscribe;
    public final MutableLiveData busyState = new MutableLiveData<>(false);

    public TradesSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // dataModel is already assigned here even though it is declared further down, because
        // field initialisers run before the constructor body.
        ResultCallback callback = result -> onTradesChanged((TradesDataModel.TradesUpdateEvents) result);
        dataModel.setModelListener(callback);
    }

    public final void onTradesChanged(TradesDataModel.TradesUpdateEvents updateEvents) {
        logger().log("TradesDataModel.TableChanged");
        ActivityHost acivityHost = getActivityHost();
        Fragment fragment = acivityHost != null ? acivityHost.getFragment() : null;
        if (fragment instanceof TradesFragment) {
            ((TradesFragment) fragment).dataChanged(updateEvents);
        }
    }

    public final void observeBusy(LifecycleOwner owner, Observer observer) {
        busyState.observe(owner, observer);
    }

    public final void removeBusyObserver(Observer observer) {
        busyState.removeObserver(observer);
    }

    /**
     * Anonymous data model whose trade type is whatever tradeFilter holds at call time, so
     * updateTradeFilter takes effect without a new model.
     */
    public TradesDataModel dataModel = new TradesDataModel() {
        @Override
        public IntFlags getTradeType() {
            return tradeFilter;
        }

        @Override
        public void postToUi(Runnable r) {
            // Uses the platform's UI-thread poster when there is no host or the fragment has no
            // activity; otherwise it runs on the activity's UI thread.
            Activity activity = getActivityHost() == null ? null : getActivityHost().getFragment().getActivity();
            if (activity == null) {
                BaseTwsPlatform.postOnUiThread(r);
            } else {
                activity.runOnUiThread(r);
            }
        }

        @Override
        public void showError(String msg) {
            ActivityHost host = getActivityHost();
            Activity a = host == null ? null : host.getFragment().getActivity();
            // Without an activity the error message is not shown at all.
            if (a != null) {
                new AlertDialog.Builder(a)
                        .setMessage(msg)
                        .setPositiveButton(R.string.CLOSE, (dialog, which) -> { /* do nothing */ })
                        .create().show();
            }
        }
    };

    public TradesDataModel getDataModel() {
        return dataModel;
    }

    @Override
    public SearchFilterFactory getFilter() {
        return (SearchFilterFactory) super.getFilter();
    }

    /**
     * Apply new filter.
     */
    public boolean updateTradeFilter(IntFlags filter) {
        IntFlags old = tradeFilter;
        tradeFilter = filter;
        // The new flags are stored either way; the result only reports whether they differ from
        // the old ones.
        return IntFlagsUtils.flagsDiffer(old, filter);
    }

    public void setBusy(boolean busy) {
        // LiveData.setValue must be called on the main thread; use it only from there.
        busyState.setValue(busy);
    }

    public Boolean isBusy() {
        // A null LiveData value counts as not busy.
        return Boolean.TRUE.equals(busyState.getValue());
    }

    /**
     * Index of selected filter
     */
    public int getFilterIndex() {
        return filterIndex;
    }

    /**
     * Sets index of current selected filter
     */
    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    /**
     * Set filter for the subscription
     */
    @Override
    public boolean setFilter(NormalizedKey filter, boolean resubscribeIfNeeded) {
        logger().log("setFilter " + filter + " resubscribeIfNeeded = " + resubscribeIfNeeded);
        SearchFilterFactory newFilter = (SearchFilterFactory) filter;
        // A null filter is compared as the filter built from the selected index bit, e.g. index 2
        // gives flags 4. The null, not the derived filter, is what gets stored.
        SearchFilterFactory effectiveFilter = newFilter == null ? SearchFilterFactory.fromFlags(1 << filterIndex) : newFilter;

        // When the filters are equal, nothing is stored, cleared or resubscribed, and false is
        // returned.
        if (!StringUtils.areEqual(getFilter(), effectiveFilter)) {
            setFilter(newFilter);
            if (resubscribeIfNeeded) {
                if (isSubscribed()) {
                    resubscribe();
                } else {
                    // The fragment is told later, when onSubscribe finds this flag set.
                    setNeedsResubscribe(true);
                }
            }
            // Trades loaded under the old filter are cleared whether or not a resubscribe takes
            // place.
            dataModel.clearTrades();
            return true;
        }

        return false;
    }

    @Override
    public void resubscribe() {
        logger().log(" resubscribe");
        // The parent resubscribes first, then the fragment is notified.
        super.resubscribe();

        ActivityHost acivityHost = getActivityHost();
        Fragment fragment = acivityHost != null ? acivityHost.getFragment() : null;
        if (fragment instanceof TradesFragment) {
            ((TradesFragment) fragment).resubscribed();
        }
    }

    /**
     * Resubscribes; notifyFragment false leaves the trades fragment untold (it asked itself, and its viewport restore
     * is still pending).
     */
    public void resubscribe(boolean notifyFragment) {
        if (notifyFragment) {
            resubscribe();
        } else {
            super.resubscribe();
        }
    }

    /** A filter change while unsubscribed: the next subscribe counts as the resubscribe. */
    public void setNeedsResubscribe(boolean needsResubscribe) {
        m_needsResubscribe = needsResubscribe;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Subscribes the model with the filter in force now, which setFilter may have changed
        // while unsubscribed.
        dataModel.subscribe(getFilter());
        if (m_needsResubscribe) {
            // Cleared before notifying, so one pending filter change leads to one notification.
            m_needsResubscribe = false;
            ActivityHost host = getActivityHost();
            Fragment fragment = host != null ? host.getFragment() : null;
            if (fragment instanceof TradesFragment) {
                ((TradesFragment) fragment).resubscribed();
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // Stops the data model after the parent has unsubscribed.
        dataModel.unsubscribe();
    }
}
