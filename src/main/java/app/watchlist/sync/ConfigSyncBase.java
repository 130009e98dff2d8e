/*
 * Drives a watchlist sync screen. Choosing a device tab resets the panels, shows a progress dialog
 * and downloads that device's configuration on the cloud worker thread. Given remote pages,
 * rebuildWatchlists compares them with the local pages that are not read-only and splits them into
 * sync and import lists, each shown as checkable rows. The mode buttons call performMerge, which
 * merges the checked pages into local storage through a SaveMergeTask whose UI step rebuilds the
 * panels. initView must run before the methods that touch views or the fragment, since it stores
 * both.
 */
package app.watchlist.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.quotes.QuotesPageTracker;
import app.resources2.ResourceStrings;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.SafeProgressDialog;

import cloud.CloudStorage;
import cloud.CloudWorkerThread;

import com.google.android.material.tabs.TabLayout;

import control.ConnectionController;

import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import ui.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import utils.Logger2;

public abstract class ConfigSyncBase {
    /**
     * tabTitleIds and tabModeIds are parallel arrays: tab position i shows title tabTitleIds[i]
     * and stands for device id tabModeIds[i]. onTabSelected and indexOfMode map between the two by
     * index.
     */
    public static final Integer[] tabTitleIds = {StringIds.device_primary_tab, StringIds.device_secondary_tab, StringIds.device_tertiary_tab};
    public static final Integer[] tabModeIds = {StringIds.device_primary, StringIds.device_secondary, StringIds.device_tertiary};

    /**
     * selectedMode starts at this value and is reset to it by every selectDevice, so a newly
     * chosen device always begins in default merge mode.
     */
    public static final int DEFAULT_MODE = StringIds.merge_mode_default;

    /**
     * These ids are passed to Activity.showDialog and removeDialog, and createDialog resolves them
     * back to dialog instances.
     */
    private static final int DIALOG_ID_TRUNCATE = 53;
    private static final int DIALOG_ID_PROGRESS = 54;

    /**
     * Bundle keys shared by saveState and restoreState.
     */
    private static final String KEY_SELECTED_DEVICE = "KEY_SELECTED_DEVICE";
    private static final String KEY_SELECTED_MODE = "KEY_SELECTED_MODE";
    private static final String KEY_INFO_TEXT = "KEY_INFO_TEXT";
    private static final String KEY_REMOTE_WATCHLISTS = "KEY_REMOTE_WATCHLISTS";
    private static final String KEY_SYNC_SELECTION = "KEY_SYNC_SELECTION";
    private static final String KEY_IMPORT_SELECTION = "KEY_IMPORT_SELECTION";
    private static final String KEY_TRUNCATE_INFO = "KEY_TRUNCATE_INFO";

    public PersistentStorage userStorage;
    public WatchlistSelectionAdapter importAdapter;
    public WatchlistSelectionAdapter syncAdapter;
    public TabLayout tabLayout;
    public Button applyButton;
    public Button importButton;
    public Button mergeButton;
    public View syncPanel;
    public View importPanel;
    public View infoPanel;
    public View controlsPanel;
    public ProgressDialog progressDialog;
    public WatchlistDialogCallback fragment;
    public String infoText;
    public Integer selectedDevice;
    public Integer selectedMode = DEFAULT_MODE;
    /**
     * Lines of the pending truncation warning. It stays non-null while the warning should reappear
     * after a state save. The truncate dialog's button sets it back to null.
     */
    public ArrayList<String> truncateInfo;
    public ConfirmDialog truncateDialog;
    public View rootView;

    public ConfigSyncBase() {
        this.userStorage = UserPersistentStorage.getInstance();
    }

    /**
     * When restoringState is true, the checked states of the current adapters carry over into the
     * rebuilt ones. Otherwise the preselection rules below apply: stored selections for the
     * primary device, and a limit-bounded import set for the device named in settings.
     */
    public void rebuildWatchlists(final List remoteQuotePages, final boolean restoringState) {
        Logger2.debug("handleRebuildWatchlists remoteWatchlists=" + remoteQuotePages);
        // An empty remote list only shows the "no watchlists" text and leaves the panels and
        // adapters untouched.
        if (remoteQuotePages.isEmpty()) {
            Logger2.warn("Configuration with no watchlists retrieved from cloud");
            showNoWatchlistsMessage();
            return;
        }

        boolean[] syncChecked = null;
        // The checked arrays are read here, before createAdapter replaces the adapters, because
        // the old states cannot be recovered afterwards.
        if (restoringState && syncAdapter != null) {
            syncChecked = syncAdapter.getCheckedStates();
        }

        boolean[] importChecked = null;
        if (restoringState && importAdapter != null) {
            importChecked = importAdapter.getCheckedStates();
        }

        infoPanel.setVisibility(View.VISIBLE);
        final List localQuotePages = getLocalWatchlists();
        Logger2.debug(" localWatchlists=" + localQuotePages);
        // Local read-only pages take no part in the split against the remote pages.
        final List withoutReadonly = withoutReadonly(localQuotePages);
        Logger2.debug(" without readonly localWatchlists=" + withoutReadonly);
        List syncItems = new ArrayList();
        List importItems = new ArrayList();
        // syncItems and importItems are filled as out-parameters according to selectedMode.
        WatchlistSyncHelper.syncWatchlists(this.selectedMode, withoutReadonly, remoteQuotePages, syncItems, importItems);
        boolean hasSyncedItems = false;
        if (!syncItems.isEmpty()) {
            syncAdapter = createAdapter(syncPanel, syncItems);
            // True as soon as any sync item reports isSynced() false. This flag decides which
            // buttons are shown below.
            hasSyncedItems = hasPendingSync(syncItems);
            if (syncChecked != null) {
                syncAdapter.setCheckedStates(syncChecked);
            } else {
                // For the primary device with no carried-over state, the rows matching the stored
                // selected watchlists are checked.
                if (selectedDevice != null && selectedDevice == StringIds.device_primary) {
                    List selectedWatchlists = userStorage.getSelectedWatchlists();
                    syncAdapter.setCheckedStates(WatchlistSyncHelper.selectedFlags(selectedWatchlists, syncItems));
                }
            }
        } else {
            hideSyncPanel();
        }
        if (!importItems.isEmpty()) {
            importPanel.findViewById(ViewIds.import_empty).setVisibility(View.GONE);
            importPanel.findViewById(ViewIds.watchlist_container).setVisibility(View.VISIBLE);
            importAdapter = createAdapter(importPanel, importItems);
            if (importChecked != null) {
                importAdapter.setCheckedStates(importChecked);
            } else {
                // Imports are preselected only when viewing the device configured in settings and
                // sync is not disabled.
                if (selectedDevice != null && selectedDevice == getModeFromSettings() && !userStorage.isSyncDisabled()) {
                    int importLen = importItems.size();
                    final boolean[] flags = new boolean[importLen];
                    int selectedQuotePagesSize = countEditable();
                    // preselect only as many imports as the watchlist limit still allows
                    int arrSize = importLen + selectedQuotePagesSize > getMaxWatchlists() ? getMaxWatchlists() - selectedQuotePagesSize : importLen;
                    // Only the first arrSize rows are checked. With a limit of 10 and 8 editable
                    // local pages, 5 imports give 5+8=13>10, so arrSize is 10-8=2 and two rows are
                    // checked. A single import gives 9, which is within the limit, so it is
                    // checked.
                    Arrays.fill(flags, 0, arrSize, true);
                    importAdapter.setCheckedStates(flags);
                }
            }
        } else {
            showEmptyImport();
        }

        // With neither list populated, the info panel that was shown above is hidden again.
        if (!hasSyncedItems && importItems.isEmpty() && syncItems.isEmpty()) {
            infoPanel.setVisibility(View.GONE);
        }
        controlsPanel.setVisibility(View.VISIBLE);
        // If any sync item is still unsynced, Apply is replaced by the Import and Merge pair.
        applyButton.setVisibility(hasSyncedItems ? View.GONE : View.VISIBLE);
        importButton.setVisibility(hasSyncedItems ? View.VISIBLE : View.GONE);
        mergeButton.setVisibility(hasSyncedItems ? View.VISIBLE : View.GONE);

        // Button enabling depends on the adapters, so it is refreshed only when at least one list
        // was built.
        if (!syncItems.isEmpty() || !importItems.isEmpty()) {
            updateButtons();
        }
    }

    /**
     * Resets the shared downloader before showing the progress dialog, so the dialog starts from
     * the new download's progress. The first show of the dialog builds it through createDialog.
     * The download itself runs on the cloud worker thread and feeds the downloader.
     */
    public final void importDeviceConfig(final int deviceId) {
        WatchlistDownloadHandler downloader = WatchlistDownloadHandler.getInstance();
        downloader.reset();

        // A dialog kept from an earlier download is reset here; a newly created dialog reads its
        // progress in createDialog instead.
        if (progressDialog != null) {
            progressDialog.setProgress(downloader.getProgress());
        }
        fragment.getActivity().showDialog(DIALOG_ID_PROGRESS);
        CloudWorkerThread.getInstance().execute(new Runnable() {

            public void run() {
                // The session state is fetched on the worker thread. If it is null, the method
                // logs and returns without starting a download.
                CloudStorage cloudStorage = ConnectionController.getInstance().getSessionState();

                if (cloudStorage == null) {
                    Logger2.error("'importDeviceConfiguration' failed since CloudStorageManager is already destroyed.");
                    return;
                }

                cloudStorage.downloadObject(WatchlistSyncHelper.deviceConfigName(deviceId), downloader);
            }
        });
    }

    /**
     * A click first stores the mode and then reads it back for the merge, so selectedMode always
     * reflects the last button pressed.
     */
    public final void bindModeButton(Button button, final int mode) {
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setSelectedMode(ConfigSyncBase.this, mode);
                performMerge(ConfigSyncBase.this, getSelectedMode(ConfigSyncBase.this));
            }
        });
    }

    public final void setupTabs(TabLayout tabLayout) {
        for (int i = 0; i < tabTitleIds.length; i++) {
            // Tabs are added unselected. The first selection, made by initView or restoreState, is
            // what fires onTabSelected and starts a download.
            tabLayout.addTab(tabLayout.newTab().setText(ResourceStrings.getString(tabTitleIds[i])), false);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            public void onTabReselected(TabLayout.Tab tab) {
            }

            public void onTabSelected(TabLayout.Tab tab) {
                int modeId = getModeIds()[tab.getPosition()];
                // The condition reduces to "no device yet, or a different device". Selecting the
                // tab of the current device therefore starts no new download.
                if (getSelectedDevice(ConfigSyncBase.this) == null || getSelectedDevice(ConfigSyncBase.this) != null && getSelectedDevice(ConfigSyncBase.this).intValue() != modeId) {
                    selectDevice(ConfigSyncBase.this, modeId);
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * selectedDevice is set before its tab is selected, so onTabSelected sees the same device and
     * skips selectDevice. The saved state is shown without downloading again.
     */
    public void restoreState(Bundle in) {
        if (in == null) {
            return;
        }
        // Bundle.getInt returns 0 for a missing key, and 0 here means no device was saved.
        int restoredDeviceId = in.getInt(KEY_SELECTED_DEVICE);
        if (restoredDeviceId != 0) {
            selectedDevice = restoredDeviceId;
            tabLayout.getTabAt(indexOfMode(selectedDevice)).select();
        }
        // saveState always writes this key, so a missing value only occurs with a Bundle that
        // saveState did not fill.
        selectedMode = in.getInt(KEY_SELECTED_MODE);

        String savedInfo = in.getString(KEY_INFO_TEXT);
        if (StringUtils.hasText(savedInfo)) {
            showInfo(savedInfo);
        }

        String savedRemote = in.getString(KEY_REMOTE_WATCHLISTS);
        if (StringUtils.hasText(savedRemote)) {
            List restoredPages = QuotePagePersistentItem.parseList(savedRemote);
            // The panels are rebuilt with restoringState false, so the preselection rules run
            // first. The saved checked arrays then overwrite them; restoreSelection skips a null
            // adapter or a missing array.
            rebuildWatchlists(restoredPages, false);

            restoreSelection(syncAdapter, in.getBooleanArray(KEY_SYNC_SELECTION));
            restoreSelection(importAdapter, in.getBooleanArray(KEY_IMPORT_SELECTION));
        }

        // A warning pending at save time is shown again; the array is null when none was saved.
        truncateInfo = in.getStringArrayList(KEY_TRUNCATE_INFO);
        if (truncateInfo != null) {
            showTruncateWarning(truncateInfo);
        }
    }

    /**
     * The count is editable local pages plus checked imports. With a limit of 10, 7 local pages
     * and 4 checked imports give 11, which exceeds the limit: a toast names the limit and true is
     * returned.
     */
    public boolean exceedsWatchlistLimit() {
        int localCount = countEditable();
        int totalCount = (importAdapter != null ? (localCount + importAdapter.countChecked()) : localCount);
        boolean exceeds = totalCount > getMaxWatchlists();
        if (exceeds) {
            int maxWatchlists = getMaxWatchlists();
            String msg = ResourceStrings.getString(StringIds.watchlist_limit_exceeded, Integer.toString(maxWatchlists));
            Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
        return exceeds;
    }

    /**
     * Returns null for any id other than the two dialog ids. Cancelling the progress dialog, for
     * example with Back, cancels the shared download.
     */
    public Dialog createDialog(int id) {
        if (id == DIALOG_ID_PROGRESS) {
            progressDialog = createProgressDialog();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    WatchlistDownloadHandler.getInstance().cancel();
                }
            });
            progressDialog.setProgress(WatchlistDownloadHandler.getInstance().getProgress());
            return progressDialog;
        }
        if (id == DIALOG_ID_TRUNCATE) {
            return truncateDialog;
        }
        return null;
    }

    /**
     * Apply and Merge both merge in default mode, while Import uses replace mode. The panels start
     * hidden until a download or a restore fills them.
     */
    public void initView(WatchlistDialogCallback fragment, View root, Bundle state) {
        this.fragment = fragment;
        this.rootView = root;
        tabLayout = (TabLayout) findView(ViewIds.device_tabs);
        applyButton = (Button) findView(ViewIds.apply_button);
        mergeButton = (Button) findView(ViewIds.merge_button);
        importButton = (Button) findView(ViewIds.import_button);

        controlsPanel = findView(ViewIds.controls_panel);
        syncPanel = findView(ViewIds.sync_panel);
        importPanel = findView(ViewIds.import_panel);
        infoPanel = findView(ViewIds.info_panel);

        setupTabs(tabLayout);

        ((TextView) syncPanel.findViewById(ViewIds.panel_title)).setText(StringIds.sync_panel_title);
        ((TextView) importPanel.findViewById(ViewIds.panel_title)).setText(StringIds.import_panel_title);

        bindModeButton(applyButton, StringIds.merge_mode_default);
        bindModeButton(mergeButton, StringIds.merge_mode_default);
        bindModeButton(importButton, StringIds.merge_mode_replace);

        hidePanels();
        // On a fresh start the tab to open is chosen here: primary when stored selected watchlists
        // exist, otherwise the device from settings.
        if (state == null) {
            int reuseTab;
            if (userStorage.getSelectedWatchlists() != null) {
                reuseTab = StringIds.device_primary;
            } else {
                reuseTab = getModeFromSettings();
            }
            // indexOfMode returns a mode id unchanged when it is not in tabModeIds, so the >= 0
            // check only filters out negative values.
            if (reuseTab >= 0) {
                int preferredIndex = indexOfMode(reuseTab);
                if (preferredIndex >= 0) {
                    // With no device selected yet, this selection reaches selectDevice through
                    // onTabSelected and starts the download.
                    tabLayout.getTabAt(preferredIndex).select();
                }
            }
        }
        // The button clears truncateInfo before dismissing, so the warning is not saved and shown
        // again later.
        final ConfirmDialog dialog = new ConfirmDialog(this.fragment.getActivity(), DIALOG_ID_TRUNCATE, true, false);
        dialog.setNegativeButton(ResourceStrings.getString(StringIds.truncate_dialog_button),
                new Runnable() {

                    public void run() {
                        setTruncateInfo(ConfigSyncBase.this, null);
                        dialog.dismiss();
                    }
                });
        truncateDialog = dialog;
    }

    /**
     * Detaching the callback stops the shared downloader from calling back into a paused fragment.
     * startListener reattaches it, and resumeListener does so only when a progress dialog exists.
     */
    public void pauseListener() {
        WatchlistDownloadHandler downloader = WatchlistDownloadHandler.getInstance();
        if (downloader != null) {
            downloader.attachCallback(null);
        }
    }

    public void resumeListener(Bundle savedInstanceState) {
        if (progressDialog != null) {
            WatchlistDownloadHandler.getInstance().attachCallback(fragment);
        }
    }

    public void startListener() {
        WatchlistDownloadHandler downloader = WatchlistDownloadHandler.getInstance();
        if (downloader != null) {
            downloader.attachCallback(this.fragment);
        }
    }

    /**
     * The union of both adapters' pages is saved as the remote list. restoreState can then rebuild
     * the panels without downloading. The checked arrays are written only when that list is
     * non-empty.
     */
    public void saveState(Bundle out) {
        if (this.selectedDevice != null) {
            out.putInt(KEY_SELECTED_DEVICE, this.selectedDevice);
        }
        out.putInt(KEY_SELECTED_MODE, this.selectedMode);
        if (StringUtils.hasText(infoText)) {
            out.putString(KEY_INFO_TEXT, infoText);
        }

        Vector toSave = WatchlistSyncHelper.concatPages(syncAdapter, importAdapter);
        if (!toSave.isEmpty()) {
            String str = QuotePagePersistentItem.serializeList(toSave);
            out.putString(KEY_REMOTE_WATCHLISTS, str);
            if (syncAdapter != null) {
                out.putBooleanArray(KEY_SYNC_SELECTION, syncAdapter.getCheckedStates());
            }
            if (importAdapter != null) {
                out.putBooleanArray(KEY_IMPORT_SELECTION, importAdapter.getCheckedStates());
            }
        }

        if (truncateInfo != null) {
            out.putStringArrayList(KEY_TRUNCATE_INFO, truncateInfo);
        }
    }

    /**
     * Both adapters are dropped and the panels hidden before the download starts, so no rows from
     * the previous device stay visible or checked.
     */
    public final void selectDevice(int deviceId) {
        syncAdapter = importAdapter = null;
        hidePanels();
        selectedDevice = deviceId;
        selectedMode = DEFAULT_MODE;
        importDeviceConfig(deviceId);
    }

    public final int getMaxWatchlists() {
        return QuotesPageTracker.MAX_PAGES;
    }

    /**
     * Counts the local pages whose default flag is false; a null list counts as 0.
     */
    public final int countEditable() {
        List<QuotePagePersistentItem> pages = getLocalWatchlists();
        int count = 0;
        if (pages != null) {
            for (QuotePagePersistentItem item : pages) {
                if (!item.isDefaultFlag()) {
                    count++;
                }
            }
        }
        return count;
    }

    public abstract void refreshContent();

    public final void hideInfo() {
        findView(ViewIds.info_container).setVisibility(View.GONE);
        infoText = null;
    }

    public final void hidePanels() {
        controlsPanel.setVisibility(View.GONE);
        syncPanel.setVisibility(View.GONE);
        importPanel.setVisibility(View.GONE);
        infoPanel.setVisibility(View.GONE);
        hideInfo();
    }

    public final void runOnUiThread(Runnable runnable) {
        fragment.getActivity().runOnUiThread(runnable);
    }

    public void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    public final void showInfo(String message) {
        findView(ViewIds.info_container).setVisibility(View.VISIBLE);
        TextView tv = (TextView) findView(ViewIds.info_text);
        tv.setText(message);
        infoText = message;
    }

    public void showNoWatchlistsMessage() {
        // selectedDevice holds a device string id. It is used both as display text and to choose
        // between the primary and other-device settings hints.
        int modeStringId = selectedDevice;
        String dev = ResourceStrings.getString(modeStringId).toLowerCase();
        String settings = ResourceStrings.getString(modeStringId == StringIds.device_primary ? StringIds.settings_primary_device : StringIds.settings_other_device);
        // The format string receives the device name twice, followed by the settings hint.
        showInfo(ResourceStrings.getString(StringIds.no_watchlists_format, dev, dev, settings));
    }

    public final WatchlistSelectionAdapter createAdapter(View panel, List quotePages) {
        panel.setVisibility(View.VISIBLE);
        WatchlistSelectionAdapter adapter = new WatchlistSelectionAdapter(fragment, quotePages);
        adapter.populateLayout((LinearLayout) panel.findViewById(ViewIds.watchlist_container));
        return adapter;
    }

    public final void restoreSelection(WatchlistSelectionAdapter adapter, boolean[] states) {
        if (adapter != null && states != null) {
            adapter.setCheckedStates(states);
        }
    }

    /**
     * All three buttons share one state: they are enabled when any sync row or any import row is
     * checked. extra is evaluated only when no sync row is checked.
     */
    public void updateButtons() {
        boolean sync = syncAdapter != null && syncAdapter.hasCheckedItems();
        boolean extra = !sync && importAdapter != null && importAdapter.hasCheckedItems();
        boolean enabled = (sync || extra);
        applyButton.setEnabled(enabled);
        importButton.setEnabled(enabled);
        mergeButton.setEnabled(enabled);
    }

    /**
     * Shows the empty-import placeholder and nulls the adapter, so later checks and saves treat
     * the import list as absent.
     */
    public final void showEmptyImport() {
        importPanel.setVisibility(View.VISIBLE);
        importPanel.findViewById(ViewIds.import_empty).setVisibility(View.VISIBLE);
        importPanel.findViewById(ViewIds.watchlist_container).setVisibility(View.GONE);
        importAdapter = null;
    }

    public final void hideSyncPanel() {
        findView(ViewIds.sync_panel).setVisibility(View.GONE);
        syncAdapter = null;
    }

    /**
     * Returns true on the first unsynced item; an empty list gives false.
     */
    public final boolean hasPendingSync(List<WatchlistItem> items) {
        for (WatchlistItem item : items) {
            if (!item.isSynced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog theme is resolved from a theme attribute. Outside touches do not dismiss the
     * dialog, but it stays cancellable, which triggers the cancel listener set in createDialog.
     */
    public final ProgressDialog createProgressDialog() {
        Activity activity = fragment.getActivity();
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(DimenIds.progress_dialog_theme, value, true);
        ProgressDialog progressDialog = new SafeProgressDialog(activity, value.resourceId);
        progressDialog.setMessage(ResourceStrings.getString(StringIds.config_download_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    public void onImportFinished(boolean success) {
        // removeDialog discards the dialog instance, so the next showDialog builds a fresh one
        // through createDialog.
        fragment.getActivity().removeDialog(DIALOG_ID_PROGRESS);

        if (success) {
            showInfo(ResourceStrings.getString(StringIds.import_result_info));
        }
    }

    /**
     * An empty list shows nothing and leaves the truncateInfo field unchanged. Otherwise the
     * header comes first, then each line on its own line.
     */
    public final void showTruncateWarning(ArrayList<String> truncateInfo) {
        if (!truncateInfo.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResourceStrings.getString(StringIds.truncate_warning_header));
            for (String line : truncateInfo) {
                sb.append('\n');
                sb.append(line);
            }
            this.truncateInfo = truncateInfo;
            truncateDialog.setMessage(sb.toString());
            truncateDialog.show();
        }
    }

    public final List withoutReadonly(List<QuotePagePersistentItem> rawPages) {
        List filtered = new ArrayList();
        for (QuotePagePersistentItem page : rawPages) {
            if (!page.isReadOnly()) {
                filtered.add(page);
            }
        }
        return filtered;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public final List getLocalWatchlists() {
        return userStorage.getAllItems();
    }

    // returns the tab index of the mode, or the mode id itself when it is not a tab mode
    public final int indexOfMode(int modeId) {
        for (int i = 0; i < tabModeIds.length; i++) {
            if (modeId == tabModeIds[i]) {
                return i;
            }
        }
        return modeId;
    }

    /**
     * Three page sets are gathered here. All adapter pages are kept for rebuilding after the save.
     * The checked sync and import pages feed the merge. For the primary device, the selected names
     * are also collected. The merged result is submitted with a SaveMergeTask that carries
     * everything the post-save step needs.
     */
    public final void performMerge(final int modeId) {
        Logger2.debug("handleMerge(modeId=" + modeId + ')');
        Vector adapterItems = WatchlistSyncHelper.concatPages(syncAdapter, importAdapter);
        Logger2.debug(" extractAdapterWatchlists=" + adapterItems);
        Vector syncPages = new Vector();
        Vector importPages = new Vector();
        WatchlistSyncHelper.addPageItems(syncAdapter, syncPages, true);
        Logger2.debug(" toSync=" + syncPages);
        WatchlistSyncHelper.addPageItems(importAdapter, importPages, true);
        Logger2.debug(" toImport=" + importPages);

        List selectedNames = null;
        // Only the primary device records selected names; for other devices null reaches
        // saveQuotePages.
        if (selectedDevice != null && selectedDevice == StringIds.device_primary) {
            selectedNames = WatchlistSyncHelper.collectSelected(syncAdapter, importAdapter);
        }
        Logger2.debug(" pageNames=" + selectedNames);
        ArrayList newTruncateInfo = new ArrayList();
        // newTruncateInfo is filled by mergeWatchlists as an out-parameter and later drives the
        // truncation warning.
        Vector merged = WatchlistSyncHelper.mergeWatchlists(getLocalWatchlists(), syncPages, importPages, modeId, newTruncateInfo);
        Logger2.debug(" merge()... runcateInfo=" + newTruncateInfo);
        Logger2.debug(" userPersistentStorage.saveQuotePages()... merged=" + merged);
        userStorage.submitBatch(merged, new SaveMergeTask(this, selectedNames, modeId, adapterItems, newTruncateInfo));
    }

    /**
     * These static accessors give the anonymous listeners, SaveMergeTask and PostSaveRunnable
     * access to this instance's state and methods.
     */
    public static Integer getSelectedDevice(ConfigSyncBase owner) {
        return owner.selectedDevice;
    }

    public static void setSelectedMode(ConfigSyncBase owner, Integer selectedMode) {
        owner.selectedMode = selectedMode;
    }

    public static WatchlistDialogCallback getFragment(ConfigSyncBase owner) {
        return owner.fragment;
    }

    public static Integer getSelectedMode(ConfigSyncBase owner) {
        return owner.selectedMode;
    }

    public static PersistentStorage getUserStorage(ConfigSyncBase owner) {
        return owner.userStorage;
    }

    public static void selectDevice(ConfigSyncBase owner, int deviceId) {
        owner.selectDevice(deviceId);
    }

    public static void performMerge(ConfigSyncBase owner, int modeId) {
        owner.performMerge(modeId);
    }

    public static Integer[] getModeIds() {
        return tabModeIds;
    }

    /**
     * Same value as getModeFromSettings: the device id that WatchlistSyncHelper reports from
     * settings.
     */
    public static int getDefaultMode() {
        return getModeFromSettings();
    }

    public static int getModeFromSettings() {
        return WatchlistSyncHelper.getDeviceResId();
    }

    public static void showTruncateWarning(ConfigSyncBase owner, ArrayList newTruncateInfo) {
        owner.showTruncateWarning(newTruncateInfo);
    }

    public static void setTruncateInfo(ConfigSyncBase owner, ArrayList info) {
        owner.truncateInfo = info;
    }

    public static void runOnUiThread(ConfigSyncBase owner, Runnable runnable) {
        owner.runOnUiThread(runnable);
    }
}
