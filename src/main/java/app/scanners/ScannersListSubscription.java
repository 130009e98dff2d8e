/*
 * Connects the scanners list table model to its fragment's lifecycle and tracks loading and error
 * states. On resume it shows the model, registers itself and, when cloud scanners are enabled,
 * asks ScannerRepository for them with itself as listener. On pause it disposes the model and
 * removes that listener. Cloud results stop the loading state and notify data changes on the app
 * worker thread, while a failure stops loading and refreshes the presenter. onPreResult and
 * onResult unbind and rebind the fragment's table around a result.
 */
package app.scanners;

import app.bridge.SubscriptionKeys;

import android.app.Activity;

import atws.activity.base.ActivityHost;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentSubscription;
import atws.shared.app.AppWorkerThread;

import app.scanner.DefaultScannerManager;
import app.scanner.ScannerRepository;
import app.scanner.ScannersListHandler;
import app.scanner.ScannersListTableModel;

import utils.Logger2;

import cloud.CloudScannersListener;

public class ScannersListSubscription
        extends FragmentSubscription
        implements ScannersListHandler, CloudScannersListener
{

    /**
     * May be null, and most callbacks check for that, but setScannersModel needs a non-null model.
     */
    public ScannersListTableModel scannersSubscription;
    public FragmentSubscription.ErrorState errorState = new FragmentSubscription.ErrorState();
    public FragmentSubscription.LoadingState loadingState = new FragmentSubscription.LoadingState();

    public ScannersListSubscription(final ScannersListTableModel quotesSubscription, final BaseSubscription.SubscriptionKey subsKey) {
        super(subsKey);
        this.scannersSubscription = quotesSubscription;
        SubscriptionKeys.register(this);
    }

    public void attachScannersActivity(final ScannersListActivity activity) {
        // Runs the base onDestroy, then disposes the model if there is one.
        super.onDestroy(activity);
        if(scannersSubscription != null) {
            scannersSubscription.onDispose();
        }
    }

    @Override
    public ScannersListTableModel getScannersTableModel() {
        return scannersSubscription;
    }

    @Override
    public void setScannersModel(ScannersListTableModel quotesSubscription) {
        this.scannersSubscription = quotesSubscription;
        // The presenter refreshes at once, but onHide runs only when already subscribed, since
        // otherwise onResume will call it.
        this.scannersSubscription.getPresenter().refresh();

        if( isSubscribed() ) {
            this.scannersSubscription.onHide();
        }
    }

    @Override
    public void onScannersChanged() {
        if (scannersSubscription != null) {
            scannersSubscription.getPresenter().refresh();
        }
    }

    @Override
    public void onCloudScannersReceived() {
        // The refresh is handed to the app worker thread instead of running on the thread that
        // delivers the callback.
        AppWorkerThread.getInstance().execute(refreshTask);
    }

    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The loading state stops before the data-change notice, so the list is shown without
            // the progress indicator.
            getLoadingState(ScannersListSubscription.this).stop();
            notifyDataChanged();
        }
    };

    @Override
    public void onLoadingStarted() {
        loadingState.start();
    }

    public void showProgress() {
        loadingState.start();
    }

    public void hideProgress() {
        loadingState.stop();
    }

    public void showError(String error) {
        // Errors are shown through the host held by FragmentSubscription.
        errorState.show(error, host);
    }

    public static FragmentSubscription.LoadingState getLoadingState(ScannersListSubscription subscription) {
        return subscription.loadingState;
    }

    @Override
    public void onScannersFailed(String error) {
        Logger2.error("Failed to receive scanners!"+error);
        errorState.show(error, host);
    }

    @Override
    public void onCloudScannersFailed() {
        Logger2.error("Failed loading cloud scanners");
        // After a cloud failure, loading stops and the presenter still refreshes, so the list
        // shows what it already holds.
        loadingState.stop();
        if (scannersSubscription != null) {
            scannersSubscription.getPresenter().refresh();
        }
    }

    @Override
    public void onResume() {
        if (scannersSubscription != null) {
            scannersSubscription.onHide();
        }
        SubscriptionKeys.register(this);
        Logger2.log("Scanners list subscribed", true);
        // The cloud request is made only when cloud scanners are enabled, and onPause removes the
        // listener under the same check.
        if(DefaultScannerManager.isCloudScannerEnabled()) {
            ScannerRepository.getInstance().requestScanners(this);
        }
    }

    @Override
    public void onPause() {
        if (scannersSubscription != null) {
            scannersSubscription.onDispose();
        }
        Logger2.log("Scanners list unsubscribed", true);
        if(DefaultScannerManager.isCloudScannerEnabled()) {
            ScannerRepository.getInstance().removeListener(this);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        attachScannersActivity((ScannersListActivity)activity);
    }

    @Override
    public void onPreResult(ActivityHost section) {
        ((ScannersListFragment) section).unbindTable();
    }

    @Override
    public void onResult(ActivityHost section) {
        ((ScannersListFragment) section).bindTable();
        // After the table is rebound, the presenter refreshes the list if a model exists.
        if (scannersSubscription != null) {
            scannersSubscription.getPresenter().refresh();
        }
    }
}
