/*
 * Runs the second stage of login for a LoginSubscription host, stopping early whenever the host's
 * requirement check returns true. It requests Impact lens states for master logins, initializes
 * watchlists and clears the time-series and scanner caches. It then waits until user quote storage
 * is clean, either at once or through a StorageReadyCallback registered with
 * WatchlistToCcpStorageMgr, before posting completeLoginSetup to the app worker thread. That final
 * step checks the requirements again, starts the task runner, records a paid login, notifies the
 * connection controller and triggers the host's follow-up requests; the news base URL is requested
 * only after features are ready.
 */
package app.bridge;

import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.TwsApp;
import atws.shared.app.AppWorkerThread;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import account.Account;

import app.scanner.ScannerRepository;
import app.watchlist.sync.WatchlistSyncHelper;

import control.AllowedFeatures;
import control.ConnectionController;

import history.TimeSeriesManager;

import pdf2.TaskRunner;

import utils.FeaturesHelper;

public class LoginStep2Task implements Runnable {

    public LoginStep2Task(LoginSubscription host) {
        this.host = host;
    }

    @Override
    public void run() {

        // A true result means login cannot proceed, so no work is done.
        if (host.checkLoginRequirements()) {
            return;
        }

        final ConnectionController controller = ConnectionController.getInstance();
        // Impact lens states are requested only for a master login where isImpactNotGlobal holds.
        if (controller.isMasterLogin() && AllowedFeatures.isImpactNotGlobal()) {
            // init Impact user state
            Account account = controller.getCurrentAccount();
            if (account != null) {
                LensStatesManager.getInstance().requestStates(TwsApp.getInstance(), account.getAccountId());
            } else {
                host.logger().err(".onLoginImp step2Task. Can't request for Impact settings. Account is null");
            }
        }

        WatchlistSyncHelper.initWatchlists();

        final TimeSeriesManager tsManager = ConnectionController.getInstance().getTimeSeriesManager();
        if (tsManager != null) {
            tsManager.clear();
        }
        ScannerRepository.clearInstance();

        final Runnable runnable = this::scheduleSetup;

        final PersistentStorage userStorage = UserPersistentStorage.getInstance();
        // A missing storage object or dirty quotes both defer setup until the storage manager
        // publishes.
        if (userStorage != null && !userStorage.isQuotesDirty(false)) {
            runnable.run();
        } else {
            // The callback runs scheduleSetup when WatchlistToCcpStorageMgr publishes after the
            // submitted request.
            final WatchlistToCcpStorageMgr.ThrottledWatchlistListener l = new StorageReadyCallback(this, runnable);
            WatchlistToCcpStorageMgr.submit(WatchlistToCcpStorageMgr.createRequest(l));
            WatchlistToCcpStorageMgr.addListener(l);
            l.start();
        }
    }

    private void scheduleSetup() {
        // Setup runs on the worker thread rather than on the caller's thread, which may be the
        // storage callback.
        AppWorkerThread.post(this::completeLoginSetup);
    }

    private void completeLoginSetup() {
        // Checked again because time may have passed while waiting for storage and the worker
        // thread.
        if (host.checkLoginRequirements()) {
            return;
        }

        final TaskRunner instance = TaskRunner.getInstance();
        if (instance != null) {
            instance.start();
        }

        if (ConnectionController.getInstance().isPaidUser()) {
            final AppConfig persistentStorageInstance = LoginSubscription.getPersistentStorage();
            // The paid flag is written only the first time a paid login is seen.
            if (!persistentStorageInstance.isPaidWasLogged()) {
                persistentStorageInstance.setPaidWasLogged(true);
            }
        }

        ConnectionController.getInstance().onLoginCompleted();
        host.progressState.downloadWhiteLabelIcon();

        // The news base URL request waits until FeaturesHelper reports features are ready.
        FeaturesHelper.getInstance().runWhenReady(this::onFeaturesReady);

        host.checkMobileTour();
        host.requestImpactUserInfo();
        host.resetBaseLogic();
    }

    private void onFeaturesReady() {
        host.requestNewsBaseUrl();
    }

    private final LoginSubscription host;
}
