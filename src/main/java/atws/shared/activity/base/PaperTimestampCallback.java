/*
 * Last step of the cloud timestamp chain: records the PAPER cloud watchlist time, then starts the
 * watchlist migration with all four timestamps set. It reaches the task, config name and both
 * cloud stores through the PROD callback that created it.
 */
package atws.shared.activity.base;

import atws.shared.activity.base.ConfigMigrationState.TimestampCallback;
import atws.shared.activity.base.ConfigMigrationState.WatchlistTimestamps;

import java.util.Date;

import utils.DateUtils2;
import utils.Logger2;

public class PaperTimestampCallback extends TimestampCallback {

    private final ProdTimestampCallback prodCallback;

    public PaperTimestampCallback(ProdTimestampCallback prodCallback, String headerName) {
        super(headerName);
        this.prodCallback = prodCallback;
    }

    @Override
    public void onBytesRead(long bytesRead) {
        String timestampStr = Logger2.isUnset(bytesRead) ? "NULL" : DateUtils2.formatTimestamp(new Date(bytesRead));
        Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", getObjectKey(), timestampStr));
        // An unset value is stored as Long.MAX_VALUE; this must come before runWatchlistMigration
        // so findNewerWatchlistSource sees the paper cloud time.
        WatchlistTimestamps.setPaperCloudTimestamp(prodCallback.task.timestamps, Logger2.isUnset(bytesRead) ? Long.MAX_VALUE : bytesRead);

        ConfigMigrationState.runWatchlistMigration(prodCallback.task.owner, prodCallback.configName, prodCallback.task.timestamps.findNewerWatchlistSource(),
                prodCallback.task.paperPrefs, prodCallback.task.prodPrefs, prodCallback.paperCloud, prodCallback.cloud);
    }

}
