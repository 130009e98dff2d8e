/*
 * Runs on the cloud worker thread to begin the cloud half of the migration: it gets the production
 * cloud store and asks ProdTimestampCallback for the device config object's time, and that
 * callback then chains to the paper store. Its package-visible fields carry the shared timestamps,
 * both preference stores, the encrypted user names and the owning migration to those callbacks.
 */
package atws.shared.activity.base;

import atws.shared.activity.base.ConfigMigrationState.WatchlistTimestamps;
import atws.shared.persistent.PreferencesWrapper;

import cloud.CloudStorage;

import control.ConnectionController;

import utils.Logger2;

import app.watchlist.sync.WatchlistSyncHelper;

public class ProdCloudTask implements Runnable {

    public ProdCloudTask(ConfigMigrationState ro, ConnectionController controller, WatchlistTimestamps timestamps, PreferencesWrapper paperPrefs, PreferencesWrapper prodPrefs, String paperUserName, String prodUserName) {
        this.controller = controller;
        this.timestamps = timestamps;
        this.paperPrefs = paperPrefs;
        this.prodPrefs = prodPrefs;
        this.paperUserName = paperUserName;
        this.prodUserName = prodUserName;
        this.owner = ro;
    }

    final ConnectionController controller;
    final WatchlistTimestamps timestamps;
    final PreferencesWrapper paperPrefs;
    final PreferencesWrapper prodPrefs;
    final String paperUserName;
    final String prodUserName;
    final ConfigMigrationState owner;

    @Override
    public void run() {
        CloudStorage cloudService = controller.getSessionState();
        // Without a production cloud store, migration proceeds at once with only the local config
        // timestamps set, and with no cloud stores or file name.
        if (cloudService == null) {
            Logger2.logInfo("mapProdToPaper-" + "'importDeviceConfiguration' Cloud-Storage isn't available.");

            ConfigMigrationState.runWatchlistMigration(owner, null, timestamps.findNewerWatchlistSource(), paperPrefs, prodPrefs, null, null);

            return;
        }
        // The paper store is created up front so the PROD callback can query it for the same
        // object name.
        CloudStorage paperCloud = CloudStorage.createStorage(paperUserName, controller.getServerName(), controller.getServerLabel(), controller.getLastErrorText(), true);
        String cloudFileName = WatchlistSyncHelper.deviceConfigName(WatchlistSyncHelper.getDeviceResId());

        Logger2.logInfo("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + cloudFileName);

        // The header name combines the PROD label with the encrypted user name and appears only in
        // failure logs.
        cloudService.downloadObject(cloudFileName,
                new ProdTimestampCallback(this, "PROD-" + prodUserName, paperCloud, cloudFileName, cloudService));

    }
}
