/*
 * Moves a user's settings and watchlist into the production account's preferences after login,
 * picking the watchlist from whichever of four sources is newest: live or paper local config, or
 * the live or paper cloud object. The constructor starts runMigration, which renames plain-named
 * preference files, may copy paper settings synchronously, then hands ProdCloudTask to the cloud
 * worker thread. The PROD and then PAPER timestamp callbacks fill a shared WatchlistTimestamps,
 * and whichever step ends that chain calls runWatchlistMigration. migrateWatchlistIfNeeded copies
 * or downloads the chosen watchlist, records the source and runs onDone; several early exits also
 * run onDone, but the disconnect and missing-session exits do not.
 */
package atws.shared.activity.base;

import android.app.Application;
import android.content.Context;

import atws.shared.persistent.PreferencesWrapper;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;

import atws.shared.web.ImpactRemoteAPI;

import cloud.CloudStorage;
import cloud.CloudWorkerThread;

import com.connection.auth2.AuthenticationHandler;

import control.AllowedFeatures;
import control.ConnectionController;
import control.UserAccountType;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import login.UserCredentials;

import app.navigation.NavigationHub;

import account.session.UserSession;

import text.StringHelper;

import utils.DateUtils2;
import utils.Logger2;
import utils.NameEncryption;
import utils.ResultCallback;

import app.watchlist.sync.WatchlistSyncHelper;

public class ConfigMigrationState {

    /**
     * Run when a migration path finishes, either directly from runMigration's early exits or from
     * the watchlist callback through getOnDone.
     */
    private final Runnable onDone;

    // when set, overrides the detected watchlist source to simulate a cloud watchlist
    public static WatchlistSource simulatedWatchlistSource;

    /**
     * Starts the migration at once on the calling thread; the cloud part continues on the worker
     * thread, so onDone may run after the constructor has returned.
     */
    public ConfigMigrationState(Runnable onDone) {
        this.onDone = onDone;
        runMigration();
    }

    /**
     * Holds the four watchlist change times: runMigration writes the two config times, the cloud
     * timestamp callbacks write the two cloud times, and findNewerWatchlistSource reads them all
     * at the end of the chain.
     */
    public static class WatchlistTimestamps {

        /**
         * Callers shown here store a missing time as Long.MAX_VALUE, and each value is tested with
         * Logger2.isUnset before it can win.
         */
        private long paperConfigTimestamp, paperCloudTimestamp, liveConfigTimestamp, liveCloudTimestamp;
        /**
         * Ten seconds: a candidate must be more than this much newer than the current pick to
         * replace it, so near-simultaneous saves keep the earlier-ranked source.
         */
        private static long timestampToleranceMs = 10 * 1000L;

        /**
         * Starts from LIVE_CONFIG and lets each later candidate take over only if it is set and
         * wins isNewerTimestamp against the current pick, so ties favour live config, then paper
         * config, paper cloud, live cloud. Example: live config 1,000,000, paper config 1,005,000
         * (only 5 s newer, ignored), paper cloud 1,020,000 (20 s newer, chosen), live cloud
         * 1,025,000 (5 s newer than paper cloud, ignored) gives PAPER_CLOUD.
         */
        WatchlistSource findNewerWatchlistSource() {

            WatchlistSource source = WatchlistSource.LIVE_CONFIG;
            long timestamp = liveConfigTimestamp;

            if (!Logger2.isUnset(paperConfigTimestamp)  && isNewerTimestamp(paperConfigTimestamp, timestamp)) {
                source = WatchlistSource.PAPER_CONFIG;
                timestamp = paperConfigTimestamp;
             
            }

            if (!Logger2.isUnset(paperCloudTimestamp) && isNewerTimestamp(paperCloudTimestamp, timestamp)) {
                source = WatchlistSource.PAPER_CLOUD;
                timestamp = paperCloudTimestamp;

            }

            // The chosen timestamp is not updated in this branch because no candidate is checked
            // after LIVE_CLOUD.
            if (!Logger2.isUnset(liveCloudTimestamp) && isNewerTimestamp(liveCloudTimestamp, timestamp)) {
                source = WatchlistSource.LIVE_CLOUD;
            }

            Logger2.logInfo("findNewerWatchlistSource() ret=" + source);

            return source;

        }

        // true if t2 is unset or t1 is newer than t2 by more than the tolerance
        private static boolean isNewerTimestamp(long t1, long t2) {

            // With t2 = 100,000 ms, t1 = 105,000 gives false and t1 = 120,000 gives true; a t1 far
            // older than t2 fails the t1 > t2 test even though the gap exceeds the tolerance.
            return Logger2.isUnset(t2) || (Math.abs(t1 - t2) > timestampToleranceMs && t1 > t2);
        }

        /**
         * Static accessors let the sibling callback classes read and write this instance's private
         * fields.
         */
        public static long getPaperConfigTimestamp(WatchlistTimestamps wt) {
            return wt.paperConfigTimestamp;
        }

        public static void setPaperConfigTimestamp(WatchlistTimestamps wt, long paperConfigTimestamp) {
            wt.paperConfigTimestamp = paperConfigTimestamp;
        }

        public static void setPaperCloudTimestamp(WatchlistTimestamps wt, long paperCloudTimestamp) {
            wt.paperCloudTimestamp = paperCloudTimestamp;
        }

        public static void setLiveConfigTimestamp(WatchlistTimestamps wt, long liveConfigTimestamp) {
            wt.liveConfigTimestamp = liveConfigTimestamp;
        }

        public static void setLiveCloudTimestamp(WatchlistTimestamps wt, long liveCloudTimestamp) {
            wt.liveCloudTimestamp = liveCloudTimestamp;
        }

    }

    /**
     * Base for the PROD and PAPER timestamp requests: subclasses implement onBytesRead, which
     * receives the object's time value. onFailure and onComplete both feed Long.MAX_VALUE into it,
     * so the chain still advances with that value as the timestamp.
     */
    public static abstract class TimestampCallback extends CloudStorage.ObjectProgressCallback {

        private final String headerName;

        TimestampCallback(String headerName) {
            this.headerName = headerName;
        }

        @Override
        public void onFailure(String reason) {
            Logger2.logError(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", headerName, reason));
            onBytesRead(Long.MAX_VALUE);
        }

        @Override
        public void onProgress(int bytes) {
        }

        @Override
        public void onData(byte[] data) {
        }

        @Override
        public void onComplete() {
            Logger2.logError(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", headerName));
            onBytesRead(Long.MAX_VALUE);
        }

        /**
         * The key returned here is also printed in the subclasses' log lines.
         */
        @Override
        public String getObjectKey() {
            return "Last-Modified";
        }
    }

    /**
     * Receives the downloaded cloud watchlist for the chosen source and writes it into production
     * preferences; failure, data and completion all run onDone, which here is the migration's
     * final callback.
     */
    public static class WatchlistDownloadListener extends CloudStorage.DataCallback {

        private final PreferencesWrapper storage;

        private final Runnable onDone;

        WatchlistDownloadListener(PreferencesWrapper storage, Runnable onDone) {
            this.storage = storage;
            this.onDone = onDone;
        }

        @Override
        public void onFailure(String reason) {
            Logger2.logError(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", reason));
            onDone.run();
        }

        @Override
        public void onProgress(int bytes) {
        }

        @Override
        public void onData(byte[] data) {

            Logger2.logInfo("RemoteWatchListDownloader.onFileDownloadCompleted() payload=" + data);

            Vector quotes = null;
            try {
                // A parse exception leaves quotes null, so nothing is written and only the
                // completion callback runs.
                quotes = WatchlistSyncHelper.parseXmlConfig(data);
            } catch (Exception e) {
                Logger2.logError("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud" + new String(data) ,e);
            }

            Logger2.logInfo(" parseWatchlistXml=" + quotes);

            // Stores the list under "quotes" in QuotePagePersistentItem's serialized form and sets
            // INITIALIZED_FROM_CLOUD; an empty parsed list still passes this check.
            if (quotes != null) {
                String toWrite = QuotePagePersistentItem.serializeList(quotes);
                Logger2.logInfo("mapProdToPaper-ConfigMigrationState toWrite=" + toWrite);
                storage.putString("quotes", toWrite);
                storage.putBoolean("INITIALIZED_FROM_CLOUD", true);
            }

            onDone.run();
        }

        @Override
        public void onComplete() {
            Logger2.logError("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            onDone.run();
        }
    }

    public static ConnectionController getController() {
        return ConnectionController.getInstance();
    }

    /**
     * Outcomes: both files present means nothing is copied and an error is logged; only the
     * plain-name file means its contents go to the encrypted-name store and it is deleted; only
     * the encrypted file, or neither, means nothing happens. The delete result is only logged, and
     * only while AuthenticationHandler.isOverrideActive() is true.
     */
    public static void migrateConfigFile(String userName) {
        // moves the settings stored under the plain user name to the encrypted-name storage

        if (StringHelper.isEmpty(userName)) {
            // An empty name has no file to move, which also covers a session without a paper user
            // name.
            return;
        }

        String prefsFileNameOld = getPrefsFilePath(userName); //not crypted
        File fileOld = new File(prefsFileNameOld);

        String cryptedUserName = NameEncryption.encryptName(userName);
        String prefsFileNameNew = getPrefsFilePath(cryptedUserName); //new crypted file

        File fileNew = new File(prefsFileNameNew);
        if (fileNew.exists() && fileOld.exists()) {
            Logger2.logError("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
            return; //do not copy from old file to new file, since new file already exists.
        }

        if (fileOld.exists()) {

            //copy content from old file to new file 
            Application application = NavigationHub.getPortfolioIntents().getApplication();
            // Both wrappers use the same storageName mapping as getPrefsFilePath, so they address
            // the two files checked above.
            PreferencesWrapper oldPrefs = new PreferencesWrapper(UserPersistentStorage.storageName(userName), application);
            PreferencesWrapper newPrefs = new PreferencesWrapper(UserPersistentStorage.storageName(cryptedUserName), application);
            newPrefs.copyFrom(oldPrefs, null);

            //delete old file
            boolean isDeleted = fileOld.delete();

            if (AuthenticationHandler.isOverrideActive()) {
                Logger2.logInfo(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", prefsFileNameOld), true);
                Logger2.logInfo(String.format("ConfigMigrationState:  %s to remove original file '%s' ", isDeleted ? "succeeded" : "failed", prefsFileNameOld), true);
            }

        }
    }

    /**
     * Builds <dataDir>/shared_prefs/<storageName>.xml, the location where Android keeps
     * SharedPreferences files; callers only test it with File.exists, delete or lastModified.
     */
    public static String getPrefsFilePath(String userName) {
        return String.format("%s/shared_prefs/%s.xml", getDataDir(), UserPersistentStorage.storageName(userName));
    }

    public static String getDataDir() {
        Application application = NavigationHub.getPortfolioIntents().getApplication();
        return application.getApplicationInfo().dataDir;
    }

    /**
     * Returns true as soon as one per-user preference file is found; a folder whose listing is
     * null or empty gives false.
     */
    public static boolean hasUserSettings() {

        String path = String.format("%s/shared_prefs/", getDataDir());

        File sharedPrefsFolder = new File(path);

        String[] pathnames = sharedPrefsFolder.list();
        boolean hasUserSettings = false;

        if (pathnames != null && pathnames.length > 0) {
            for (String pathname : pathnames) {
                // The general storage file has to be excluded first because its name also starts
                // with the per-user prefix tested below.
                if (Logger2.isSameName(pathname, "atws.app.persistance.storage.xml") ||
                        Logger2.isSameName(pathname, "atws.app_preferences.xml")) {
                    // general settings files are not user specific
                } else if (pathname.startsWith("atws.app.persistance.storage.")) {
                    hasUserSettings = true;
                    if (Logger2.isDebugEnabled()) {
                        Logger2.logDebug(String.format("ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'", pathname));
                    }
                    break;
                }
            }
        }

        return hasUserSettings;
    }

    /**
     * True when the persistent store returns a non-empty item list; a null list counts as empty.
     */
    public static boolean hasSavedWatchlists() {

        boolean hasQuotes = false;
        List items = NavigationHub.getPersistentStore().getAllItems();
        if (items != null && !items.isEmpty()) {
            hasQuotes = true;
        }

        return hasQuotes;
    }

    /**
     * True only when saved watchlists exist and no per-user settings file does; for example,
     * watchlists present with only the two general files in shared_prefs gives true.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {

        if (!ConfigMigrationState.hasSavedWatchlists()) {
            if (Logger2.isDebugEnabled()) {
                Logger2.logDebug("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }
            return false;
        }

        return !hasUserSettings();
    }

    /**
     * Order: reject a disconnected or sessionless state, normalise both users' file names, decide
     * whether migration applies, seed the local config timestamps, copy paper settings, then pass
     * the cloud timestamp lookups to the worker thread, which finishes the watchlist step and runs
     * onDone.
     */
    private void runMigration() {

        final ConnectionController controller = getController();

        // This exit and the missing-session exit below return without running onDone.
        if (!controller.isConnected()) {
            Logger2.logInfo("mapProdToPaper-" + "ConfigMigrationState: finishing due disconnect", true);
            return;
        }

        final UserSession sessionUserCreds = NavigationHub.getLoginIntents().getTokenManager();

        if (sessionUserCreds == null) {
            Logger2.logInfo("mapProdToPaper-" + "ConfigMigrationState: finishing due no login parameters", true);
            return;
        }

        UserCredentials creds = sessionUserCreds.getUser();

        final String paperUserName = creds.getPaperUserName();
        final String prodUserName = creds.getUserName();

        // Renaming first lets the encrypted-name preference stores opened below see settings still
        // kept under plain names.
        migrateConfigFile(paperUserName);
        migrateConfigFile(prodUserName);

        final String cPaperUserName = NameEncryption.encryptName(paperUserName);
        final String cProdUserName = NameEncryption.encryptName(prodUserName);

        final UserAccountType accountType = controller.getServerEventsInstance();

        boolean isProd = false;//paper/demo
        // Only accounts that are neither prod-like paper nor demo count as production.
        if (accountType.isProdLikePaper() || accountType.isDemo()) {
            //do nothing
        } else {
            isProd = true;
        }

        // The isPaused flag, held here as forcedAllowCloud, lets paper or demo sessions migrate
        // too.
        final boolean forcedAllowCloud = NavigationHub.getLoginIntents().isPaused();

        Logger2.logInfo("migrateApplicantPaperSettingsIfNeeded()" +
                " prodLogin=" + isProd +
                "; forcedAllowCloud=" + forcedAllowCloud);

        if (isProd || forcedAllowCloud) {
            // migration continues below
        } else {
            Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                    isProd ? "PROD" : "PAPER or DEMO",
                    creds.hasPaperUserName() ? "is available" : "is NOT available")
                    , true);

            onDone.run();
            return;
        }

        Application application = NavigationHub.getPortfolioIntents().getApplication();
        // Preferences are opened under the encrypted names, matching the files produced by
        // migrateConfigFile.
        PreferencesWrapper paperPrefs = new PreferencesWrapper(UserPersistentStorage.storageName(cPaperUserName), application);
        final ConfigMigrationState.WatchlistTimestamps timestamps = new ConfigMigrationState.WatchlistTimestamps();
        final PreferencesWrapper prodPrefs = new PreferencesWrapper(UserPersistentStorage.storageName(cProdUserName), application);

        // Only when isReady is false can the non-applicant flag stored in production preferences
        // end the migration.
        boolean isPro = controller.getSubscriptionManager().isReady();

        // The key must exist: a missing key does not stop migration, only an explicit false does.
        if (!isPro && prodPrefs.hasKey("PAPER_USER_LOGGED_IN_AS_APPLICANT")
                && !prodPrefs.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT"))
        {
            Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
            onDone.run();
            return;
        }

        if (!paperPrefs.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT"))
        {
            Logger2.logInfo(String.format("mapProdToPaper-" +
                    "ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", cProdUserName));
            // A paper user never flagged as applicant gets Long.MAX_VALUE as the paper config
            // time, the same value used for a missing timestamp.
            WatchlistTimestamps.setPaperConfigTimestamp(timestamps, Long.MAX_VALUE);

        } else {

            // A missing WATCH_LIST_CHANGE_TIMESTAMP also falls back to Long.MAX_VALUE.
            WatchlistTimestamps.setPaperConfigTimestamp(timestamps, paperPrefs.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));
            Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration," +
                            " since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                    cProdUserName,
                    DateUtils2.formatTimestamp(new Date(WatchlistTimestamps.getPaperConfigTimestamp(timestamps)))
            ));
        }

        WatchlistTimestamps.setLiveConfigTimestamp(timestamps, prodPrefs.getLong("WATCH_LIST_CHANGE_TIMESTAMP",
                Long.MAX_VALUE));

        // The settings copy is synchronous and does not depend on the cloud results; only the
        // watchlist choice waits for them.
        migrateUserSettings(prodPrefs, paperPrefs, cProdUserName, cPaperUserName);

        // Both config times are set before the timestamps object is shared with the worker thread,
        // and the cloud callbacks add the two cloud times.
        CloudWorkerThread.getInstance().execute(new ProdCloudTask(this, controller, timestamps, paperPrefs, prodPrefs, cPaperUserName, cProdUserName));

        // Runs right after the cloud task is posted, without waiting for it, and its result does
        // not affect onDone.
        migrateImpactPreferences(application);
    }

    /**
     * Copies paper preferences into production ones when paper has any data and production is
     * empty or the paper file is newer. Example: paper file modified at 2,000 ms and prod at 1,500
     * ms means a copy; File.lastModified gives 0 for a missing file, so a missing paper file never
     * counts as newer.
     */
    private void migrateUserSettings(PreferencesWrapper prodPrefs, PreferencesWrapper paperPrefs, String cProdUserName, String cPaperUserName) {

        String pathPaper = getPrefsFilePath(cPaperUserName);
        File fileOld = new File(pathPaper);
        String pathProd = getPrefsFilePath(cProdUserName);
        File fileNew = new File(pathProd);

        if (!paperPrefs.isEmpty() && (prodPrefs.isEmpty() || fileOld.lastModified() > fileNew.lastModified())) {
            Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: " +
                    "migrating user's settings from PAPER %s to PROD %s", cPaperUserName, cProdUserName), true);
            // UserPersistentStorage.reservedKeys is passed as the key set, unlike the null used by
            // migrateConfigFile.
            prodPrefs.copyFrom(paperPrefs, UserPersistentStorage.reservedKeys);
        } else {
            Logger2.logInfo("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        }
    }

    /**
     * Sends the restore request only when the feature flag allows it; both outcomes are only
     * logged.
     */
    private void migrateImpactPreferences(Context context) {

        if (AllowedFeatures.isImpactSettingMigrationEnabled()) {
            ResultCallback<String> callback = new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Logger2.logInfo("ConfigMigrationState.impactPreferencesMigration. " +
                            "Migration request successful. Service response: " +
                            result
                            , true
                    );
                }

                @Override
                public void onFailure(String error) {
                    Logger2.logError("ConfigMigrationState.impactPreferencesMigration. " +
                            "Migration request failed with reason: " + error);
                }
            };
            ImpactRemoteAPI.restoreImpactSettings(context, callback);
        } else {
            Logger2.logWarning(
                    "ConfigMigrationState.impactPreferencesMigration migration is not allowed");
        }
    }

    /**
     * Static entry point that lets ProdCloudTask and the timestamp callbacks run this instance's
     * private watchlist step.
     */
    public static void runWatchlistMigration(ConfigMigrationState ro, String cloudFileName, WatchlistSource watchlistSource, PreferencesWrapper paperPrefs, PreferencesWrapper prodPrefs, CloudStorage paperCloud, CloudStorage prodCloud) {
        ro.migrateWatchlistIfNeeded(cloudFileName, watchlistSource, paperPrefs, prodPrefs, paperCloud, prodCloud);
    }

    /**
     * Applies the chosen source, then runs callback either directly at the end (LIVE_CONFIG,
     * PAPER_CONFIG, missing cloud store, unknown source) or from WatchlistDownloadListener after a
     * cloud download.
     */
    private void migrateWatchlistIfNeeded(final String cloudFileName, final WatchlistSource watchlistSource, final PreferencesWrapper paperPrefs, final PreferencesWrapper prodPrefs, final CloudStorage paperCloud, final CloudStorage prodCloud) {

        // Records which source was applied under watchlist_migrate_source in production
        // preferences, then signals completion through onDone.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                WatchlistSource source = watchlistSource;

                Logger2.logInfo("migrateWatchlistIfNeeded.callback.run() watchlistSource=" + source);
                // When simulatedWatchlistSource is set, it replaces the recorded source, and a
                // fixed watchlist string is written only if production has no quotes yet.
                if (simulatedWatchlistSource != null) {
                    source = simulatedWatchlistSource;
                    Logger2.logDebug("simulateS3watchlistMigrateTarget -> source=" + watchlistSource);

                    final String quotes = prodPrefs.getString("quotes");

                    if (StringHelper.isEmpty(quotes)) {
                        Logger2.logError("simulate hardcoded watchlist from s3");
                        Vector quotes2 = WatchlistSyncHelper.parseWatchlists("$Favorites,416904@CBOE,265598,3691937");

                        String toWrite = QuotePagePersistentItem.serializeList(quotes2);

                        prodPrefs.putString("quotes", toWrite);
                        Logger2.logInfo(" hardcodedWatchlists=" + quotes2);
                    }

                }

                String sourceName = source.getName();

                Logger2.logInfo("migrate sourceName=" + sourceName);

                prodPrefs.putString("watchlist_migrate_source", sourceName);

                getOnDone(ConfigMigrationState.this).run();

            }
        };

        if (watchlistSource == WatchlistSource.LIVE_CONFIG) {
            // don't copy anything
            Logger2.logInfo("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
        } else {
            Logger2.logInfo(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", watchlistSource), true);
            if (watchlistSource == WatchlistSource.PAPER_CONFIG) {
                // copy watchlists from paper settings
                prodPrefs.copyFrom(paperPrefs, UserPersistentStorage.quoteRelatedKeys);
                // Marks production preferences as having received the paper copy.
                prodPrefs.putBoolean("PAPER_PROD_MIGRATION_APPLIED", true);
            } else if (watchlistSource == WatchlistSource.PAPER_CLOUD || watchlistSource == WatchlistSource.LIVE_CLOUD) {
                // download watchlist from PAPER/PROD cloud
                CloudStorage cloud = watchlistSource == WatchlistSource.PAPER_CLOUD ? paperCloud : prodCloud;
                // With no cloud store for the chosen side, the error is logged and control falls
                // through to callback, which records the source without copying anything.
                if (cloud != null) {
                    cloud.downloadObject(cloudFileName,
                            new WatchlistDownloadListener(prodPrefs, callback));
                    // Returning here leaves callback to WatchlistDownloadListener, so onDone runs
                    // only once the download reports back.
                    return;
                } else {
                    Logger2.logError(String.format("mapProdToPaper-" +
                            "ConfigMigrationState: failed %s migration since cloud isn't available. ", watchlistSource));
                }
            } else {
                Logger2.logError(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", watchlistSource));
            }
        }
        callback.run();
    }

    /**
     * Static accessor for the onDone passed to the constructor.
     */
    public static Runnable getOnDone(ConfigMigrationState ro) {
        return ro.onDone;
    }

}
