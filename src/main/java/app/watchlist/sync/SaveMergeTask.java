/*
 * Follow-up submitted to storage with the merged pages. It saves them with the selected names,
 * which are null for non-primary devices, flushes, and then posts PostSaveRunnable to the UI
 * thread. Its fields carry performMerge's inputs into that UI step.
 */
package app.watchlist.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import resources.StringIds;

import utils.Logger2;

public class SaveMergeTask implements Runnable {
    public final ConfigSyncBase owner;
    public final List pageNames;
    public final int modeId;
    public final Vector watchlists;
    public final ArrayList truncateInfo;

    public SaveMergeTask(ConfigSyncBase owner, List pageNames, int modeId, Vector watchlists, ArrayList truncateInfo) {
        this.owner = owner;
        this.pageNames = pageNames;
        this.modeId = modeId;
        this.watchlists = watchlists;
        this.truncateInfo = truncateInfo;
    }

    public void run() {
        Logger2.debug(" saveQuotePages.run()");
        ConfigSyncBase.getUserStorage(owner).saveQuotePages(pageNames);
        ConfigSyncBase.getUserStorage(owner).flush();
        // The quotes dirty flag is cleared only for the device from settings merged in default
        // mode.
        if (ConfigSyncBase.getSelectedDevice(owner) != null && ConfigSyncBase.getSelectedDevice(owner).intValue() == ConfigSyncBase.getDefaultMode() && modeId == StringIds.merge_mode_default) {
            ConfigSyncBase.getUserStorage(owner).clearQuotesDirty();
        }
        ConfigSyncBase.runOnUiThread(owner, new PostSaveRunnable(this));
    }
}
