/*
 * Handles the production cloud object's time: it stores the value as the live cloud timestamp,
 * then either requests the same object's time from the paper store or, when there is no paper
 * user, runs the watchlist migration directly.
 */
package atws.shared.activity.base;

import atws.shared.activity.base.ConfigMigrationState.TimestampCallback;
import atws.shared.activity.base.ConfigMigrationState.WatchlistTimestamps;

import cloud.CloudStorage;

import java.util.Date;

import text.StringHelper;

import utils.DateUtils2;
import utils.Logger2;

public class ProdTimestampCallback extends TimestampCallback {

    /**
     * PaperTimestampCallback reads these fields to reach the task's shared state and both cloud
     * stores.
     */
    final ProdCloudTask task;
    final String configName;
    final CloudStorage cloud;
    final CloudStorage paperCloud;

    public ProdTimestampCallback(ProdCloudTask task, String headerName, CloudStorage paperCloud, String cloudFileName, CloudStorage cloudService) {
        super(headerName);
        this.task = task;
        this.paperCloud = paperCloud;
        this.configName = cloudFileName;
        this.cloud = cloudService;
    }

    @Override
    public void onBytesRead(long bytesRead) {
        String timestampStr = Logger2.isUnset(bytesRead) ? "NULL" : DateUtils2.formatTimestamp(new Date(bytesRead));
        Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", getObjectKey(), timestampStr));
        // This is set before the paper request so the later findNewerWatchlistSource call sees the
        // live cloud value.
        WatchlistTimestamps.setLiveCloudTimestamp(task.timestamps, Logger2.isUnset(bytesRead) ? Long.MAX_VALUE : bytesRead);

        // paperUserName holds the encrypted name; when it is empty, migration runs without any
        // callback having set the paper cloud timestamp.
        if (StringHelper.isNotEmpty(task.paperUserName)) {
            paperCloud.downloadObject(configName,
                    new PaperTimestampCallback(this, "PAPER-" + task.paperUserName));
        } else {
            Logger2.logWarning("no paperUserName = skip request TimeStamp for PAPER user");
            ConfigMigrationState.runWatchlistMigration(task.owner, configName, task.timestamps.findNewerWatchlistSource(),
                    task.paperPrefs, task.prodPrefs, paperCloud, cloud);
        }
    }
}
