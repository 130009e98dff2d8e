/*
 * Keeps app-wide state that outlives any one login in a single Android preferences file. Each part
 * is held in memory as an encodable object and stored as a string under its own key. The
 * constructor loads most parts in a fixed order, and later changes go back through
 * saveStorageState, often on AppWorkerThread so the caller does not wait. Quotes, message and
 * dialog flags, SSL statuses, misc URLs, demo and known users, and four token stores all follow
 * this load-then-save pattern. Cached media, web app files and shared images live in folders under
 * the app files directory and are reached through a canonical-path check. A static instance field
 * holds the current object for code that has no reference to it.
 */
package atws.shared.persistent;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import atws.shared.app.AppWorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.ui.ScrollablePricePanel;
import atws.shared.ui.table.TableLayoutRegistry;
import com.connection.auth2.LoadedTokenData;
import contracts.QuotePersistentItem;
import intro.IntroStorage;
import app.contracts.ConidExchange;
import app.navigation.NavigationHub;
import app.navigation.SessionAccess;
import text.StringUtils;
import app.auth.token.StoredTokenAccessor;
import vb.Encodable;
import vb.MessageHolder;
import vb.PersistentItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import login.UserCredentialsForDemoEmail;

import utils.Base64Utils;
import utils.BasePersistentStorage;
import utils.LogManager;
import utils.Logger2;
import utils.QuoteList;
import utils.UrlUtil;

public abstract class SharedPersistentStorage extends BasePersistentStorage implements AppPersistentStore {

    /**
     * The backing preferences. Every loadX method reads one string key from it, and
     * saveStorageState writes that same key back.
     */
    public final PreferencesWrapper prefs;
    public final Context context;
    /**
     * Null until setInstance runs and again after destroyInstance, so static callers such as
     * getLogUploadUrl check it for null.
     */
    public static SharedPersistentStorage instance;
    public final FeatureIntroStorage featureIntroStorage = FeatureIntroStorage.getInstance();
    /**
     * Not final: submitBatch swaps in a fresh copy when it is given a list other than this one.
     */
    public QuoteList quotes = new QuoteList();
    /**
     * Maps a symbol string to the QuotePersistentItem that getItem built for it. Only clearState
     * empties it.
     */
    public final Map symbolCache = new HashMap();
    /**
     * Backs getString, putString and isEnabledFor, and is persisted under "messages" by
     * flushPending.
     */
    public final MessageHolder messages = new MessageHolder() {
        @Override
        public MessageHolder.MessageFormat2 getFormat() {
            return MessageHolder.DEFAULT_FORMAT;
        }
    };
    /**
     * Backs hasKey and removeSetting, and is persisted under "dialogs" by saveDialogs.
     */
    public final MessageHolder dialogs = new MessageHolder() {
        @Override
        public MessageHolder.MessageFormat2 getFormat() {
            return MessageHolder.DEFAULT_FORMAT;
        }
    };
    public final MessageHolder preCheckedDialogs = new MessageHolder() {
        @Override
        public MessageHolder.MessageFormat2 getFormat() {
            return MessageHolder.DEFAULT_FORMAT;
        }
    };
    public final DataAvailabilityStorage dataAvailability = new DataAvailabilityStorage();
    public final SslStatusStorage conManSsl = new SslStatusStorage();
    public final MiscUrlStorage miscUrls = new MiscUrlStorage();
    public final DemoUsersStorage demo = new DemoUsersStorage();
    public final KnownUsersStorage knownUsers = new KnownUsersStorage();

    public final IntroStorage newIntro = new IntroStorage();
    /**
     * Maps each web app file name to its MIME type. The file bytes live in the
     * atws.app.web_app_storage folder, and this map is stored under "web_app_files".
     */
    public final MessageHolder webAppFiles = new MessageHolder() {
        @Override
        public MessageHolder.MessageFormat2 getFormat() {
            return MessageHolder.DEFAULT_FORMAT;
        }
    };

    /**
     * The Runnable writes this store's encoding back under "tst", the key loadTstStorage reads. It
     * reads the field only when run() executes, so it must not be called from inside the
     * TokenStorage constructor, where the field is still null.
     */
    public final TokenStorage tstStorage = new TokenStorage("TST: ", new Runnable() {
        public void run() {
            saveStorageState(tstStorage, "tst");
        }
    });

    /**
     * Same pattern as tstStorage, with the key "st_storage". getDemoTokenStorage returns it.
     */
    public final TokenStorage stStorage = new TokenStorage(StoredTokenAccessor.logPrefix, new Runnable() {
        public void run() {
            saveStorageState(stStorage, "st_storage");
        }
    });

    /**
     * Read-only token store under "pst_storage". initPstStorage loads it and may migrate a raw key
     * file into it.
     */
    public final ReadOnlyTokenStorage pstStorage = new ReadOnlyTokenStorage("PST: ", new Runnable() {
        public void run() {
            saveStorageState(pstStorage, "pst_storage");
        }
    });

    /**
     * Same pattern under "sst_storage". getLiveTokenStorage returns it.
     */
    public final TokenStorage sstStorage = new TokenStorage("SST: ", new Runnable() {
        public void run() {
            saveStorageState(sstStorage, "sst_storage");
        }
    });

    /**
     * The order matters. AppConfig is set up first because initPstStorage and
     * initTradeButtonSettings read AppConfig.instance, and prefs must exist before any load.
     * initUpgradeDefaults runs after loadMessages and loadDialogs because it saves both holders;
     * saving earlier would write empty encodings over the stored strings before they were read.
     * cleanupSocialSharedStorage empties the shared-image folder on every construction.
     */
    public SharedPersistentStorage(Context _context) {
        context = _context;
        AppConfig.initInstance(_context);
        prefs = new PreferencesWrapper("atws.app.persistance.storage", _context);

        loadQuotes();
        loadMessages();
        loadDialogs();
        initUpgradeDefaults();
        loadPreCheckedDialogs();
        loadDataAvailability();
        loadConManSsl();
        loadLayouts();
        loadMiscUrls();
        loadDemo();
        loadKnownUsers();
        loadWebAppFiles();
        loadTstStorage();
        loadStStorage();
        initPstStorage();
        loadSstStorage();
        initTradeButtonSettings();
        initNewIntro();
        cleanupSocialSharedStorage();
    }

    /**
     * Only for a new user, blanks "US_STOCKS_IN_SHARES" in both the dialogs and the messages
     * holders. Each call saves its holder at once.
     */
    public final void initUpgradeDefaults() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            removeSetting("US_STOCKS_IN_SHARES");
            removeKey("US_STOCKS_IN_SHARES");
        }
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    /**
     * Replaces any previous instance without clearing it. The log line records which object became
     * current.
     */
    public static void setInstance(SharedPersistentStorage _instance) {
        String msg = "SharedPersistentStorage.instance(): " + _instance;
        Logger2.log(msg, true);
        instance = _instance;
    }

    public static void destroyInstance() {
        String msg = "SharedPersistentStorage.destroy(): " + instance;
        Logger2.log(msg, true);
        instance = null;
    }

    /**
     * Merges the URLs on the caller's thread and encodes them later on the worker thread, so the
     * saved string also holds any change made before the task runs.
     */
    @Override
    public void putAll(Map vals) {
        miscUrls.putUrls(vals);
        AppWorkerThread.getInstance().execute(new Runnable() {
            public void run() {
                saveStorageState(miscUrls, "miscUrls");
            }
        });
    }

    @Override
    public Map getAll() {
        return miscUrls.copyUrls();
    }

    public String getMiscUrl(String name) {
        return miscUrls.getUrlString(name);
    }

    public String getMiscUrlsState() {
        return miscUrls.getPassResetDirUrl();
    }

    public String getMiscUrlsExtra() {
        return miscUrls.getDefaultPassResetUrl();
    }

    /**
     * Falls back in steps. With no instance it uses MiscUrlStorage.getBaseUrl(); with one it uses
     * the stored "log_upload" URL. If either gives null, the default URL is returned. Example: an
     * instance exists but has no "log_upload" entry, so getUrlString gives null and
     * getDefaultLogUploadUrl() is used.
     */
    public static String getLogUploadUrl() {
        SharedPersistentStorage storage = getInstance();
        String uploadUrl = storage == null ? MiscUrlStorage.getBaseUrl() : storage.miscUrls.getUrlString("log_upload");
        return uploadUrl == null ? getDefaultLogUploadUrl() : uploadUrl;
    }

    public static String getDefaultLogUploadUrl() {
        AppConfig config = AppConfig.instance;
        if (config != null) {
            config.isPublicNetwork();
        }
        return "https://misc.company.example/java/tws/log/loguploadbundle.pl";
    }

    public final void loadMiscUrls() {
        loadStorage(miscUrls, "miscUrls");
    }

    public final void loadDemo() {
        loadStorage(demo, "demo");
    }

    public final void loadKnownUsers() {
        loadStorage(knownUsers, "known_users");
    }

    public final void loadStStorage() {
        loadStorage(stStorage, "st_storage");
    }

    public final void loadTstStorage() {
        loadStorage(tstStorage, "tst");
    }

    public final void loadSstStorage() {
        loadStorage(sstStorage, "sst_storage");
    }

    public final void loadMessages() {
        loadStorage(messages, "messages");
    }

    /**
     * Loads the PST store and lets it decide whether to drop itself before the raw-file migration
     * runs. Migration needs a non-empty file and a read-only user name; if either is missing it
     * logs which one and leaves the file in place. Any failure, including from the AppConfig or
     * BaseClient lookups, is caught so the constructor can go on.
     */
    public final void initPstStorage() {
        loadStorage(pstStorage, "pst_storage");
        pstStorage.checkIfRemoveStorage();
        // migrates raw PST bytes left in the old file into the key store
        try {
            String pstFileName = "/raw_data";
            File pstRawFile = new File(context.getFilesDir().getAbsolutePath() + pstFileName);
            if (pstRawFile.exists() && !pstStorage.hasValidToken()) {
                byte[] fcontentsRaw = readFileBytes(pstRawFile);
                String userName = AppConfig.instance.getRoUname();
                if (fcontentsRaw != null && fcontentsRaw.length > 0 && StringUtils.isNotEmpty(userName)) {
                    LoadedTokenData pstKey = BaseClient.getInstance().getAppPlatform().createTokenData(fcontentsRaw, userName, "");
                    pstStorage.saveToken(pstKey);
                    Logger2.debug("SharedPersistentStorage.initPstStorage: successfully migrated PST key into key store.");
                } else {
                    Logger2.err(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s",
                            StringUtils.isEmpty(userName) ? "RO user is missing" : "file exists but data is missing"
                    ));
                }
            } else if (pstRawFile.exists()) {
                // The store already holds a key, so the leftover raw file is no longer needed. A
                // file that was just migrated is removed on a later run, once hasValidToken() reports
                // true.
                pstRawFile.delete();
            }
        } catch (Throwable e) {
            Logger2.err("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", e);
        }
    }

    /**
     * Reads the whole file in 128-byte chunks into memory, and try-with-resources closes both
     * streams. An empty file gives a zero-length array, and a missing file throws
     * FileNotFoundException.
     */
    public static byte[] readFileBytes(File pstRawFile) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(pstRawFile);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int nRead;
            byte[] data = new byte[128];
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }
    }

    /**
     * Reads the records that saveNewIntro writes under "NEW_INTRO_STORAGE_ID". An empty or absent
     * value leaves newIntro as constructed.
     */
    public final void initNewIntro() {
        String content = prefs.getString("NEW_INTRO_STORAGE_ID");
        Logger2.debug("UserPersistentStorage.initNewIntro() content=" + content);
        if (!StringUtils.isEmpty(content)) {
            newIntro.loadRecords(content);
        }
    }

    /**
     * Sets the sell/buy button order only when AppConfig has no stored choice, deriving it from
     * the version check. New users get the trade defaults flag set each time this runs.
     */
    public void initTradeButtonSettings() {
        if (!AppConfig.instance.contains("TRADE_BUTTON_SELL_BUY")) {
            boolean sellBuy = BaseTwsPlatform.checkVersion("830.a-928");
            AppConfig.instance.setTradeButtonSellBuy(sellBuy);
        }
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            AppConfig.instance.setNewUserTradeDefaults(true);
        }
    }

    public final void loadDialogs() {
        loadStorage(dialogs, "dialogs");
    }

    public final void loadPreCheckedDialogs() {
        loadStorage(preCheckedDialogs, "pre_checked_dialogs");
    }

    /**
     * Not called by the constructor. It reads the "feature_intro" key that save() writes.
     */
    public void loadFeatureIntro() {
        loadStorage(featureIntroStorage, "feature_intro");
    }

    public final void loadDataAvailability() {
        loadStorage(dataAvailability, "data_availability");
    }

    /**
     * Decodes directly instead of through loadStorage, so no exception handler wraps this decode.
     */
    public final void loadWebAppFiles() {
        String content = prefs.getString("web_app_files");
        if (StringUtils.isNotEmpty(content)) {
            webAppFiles.decode(content);
        }
    }

    public final void loadConManSsl() {
        loadStorage(conManSsl, "conman_ssl");
    }

    /**
     * Clears the registry first so that, when no layouts are stored, no earlier layouts stay
     * registered. flush() writes them back under "layouts".
     */
    public void loadLayouts() {
        TableLayoutRegistry.clearAll();
        String items = prefs.getString("layouts");
        if (!StringUtils.isEmpty(items)) {
            TableLayoutRegistry.restoreLayouts(items);
        } else {
            Logger2.log("'" + "layouts" + "' storage is empty", true);
        }
    }

    public boolean isKnownUserMissing(KnownUsersStorage.KnownUser _knownUser) {
        return knownUsers.findMatchingUser(_knownUser) == null;
    }

    /**
     * Clears before parsing so a reload does not add duplicates. resetModified marks the freshly
     * loaded list as saved, so runWhenReady will not write it straight back.
     */
    public final void loadQuotes() {
        quotes.clear();
        String items = prefs.getString("quotes");
        if (!StringUtils.isEmpty(items)) {
            List _quotes = QuotePagePersistentItem.parseList(items);
            quotes.addAll(_quotes);
            quotes.resetModified();
        } else {
            Logger2.log("'" + "quotes" + "' storage is empty", true);
        }
    }

    /**
     * The shared load step. A missing or empty string only logs and leaves the holder untouched. A
     * decode failure is logged with the key name, and the holder keeps whatever the partial decode
     * left in it.
     */
    public void loadStorage(Encodable _persistance, String storageName) {
        String items = prefs.getString(storageName);
        if (StringUtils.isNotEmpty(items)) {
            try {
                _persistance.decode(items);
            } catch (Exception _ex) {
                Logger2.err(String.format("Failed to decode \"%s\"", storageName), _ex);
            }
        } else {
            Logger2.log("'" + storageName + "' storage is empty", true);
        }
    }

    /**
     * Takes the value first and the key second, the reverse of prefs.putString.
     */
    public void putPreference(String value, String name) {
        prefs.putString(name, value);
    }

    /**
     * Empties both in-memory lists at once; the preference keys are blanked later on the worker
     * thread.
     */
    public void clearDemoData() {
        knownUsers.getItems().clear();
        demo.getItems().clear();
        AppWorkerThread.getInstance().execute(() -> clearDemoAndKnownUsers());
    }

    @Override
    public TokenStorage getTokenStorage() {
        return tstStorage;
    }

    @Override
    public TokenStorage getDemoTokenStorage() {
        return stStorage;
    }

    @Override
    public ReadOnlyTokenStorage getReadOnlyTokenStorage() {
        return pstStorage;
    }

    /** A login is kept on the device: the token storage or the live token storage holds a valid token. */
    public boolean hasSavedCredentials() {
        return getTokenStorage().hasValidToken() || getLiveTokenStorage().hasValidToken();
    }

    @Override
    public TokenStorage getLiveTokenStorage() {
        return sstStorage;
    }

    /**
     * Returns a new HashMap built from the items, so changes to the returned map do not alter
     * conManSsl.items. The values themselves are shared.
     */
    @Override
    public Map getSslStatuses() {
        return new java.util.HashMap(conManSsl.items);
    }

    @Override
    public SslStatusStorage.SslStatusItem findSslStatus(String name) {
        return conManSsl.findByName(name);
    }

    /**
     * Gives false for a null host and for a host with no stored status. Otherwise it takes the
     * stored status's flag.
     */
    public boolean isConManSslEnabled(String host) {
        boolean enabled = false;

        if (host == null) {
            return enabled;
        }

        SslStatusStorage.SslStatusItem sslStatus = conManSsl.findByName(host);

        if (sslStatus != null) {
            enabled = sslStatus.getStatus().isEnabled();
        }

        return enabled;
    }

    /**
     * True unless AppConfig's reset-quotes flag is set; reset() clears that flag.
     */
    @Override
    public boolean isReady() {
        return !AppConfig.instance.isResetQuotes();
    }

    /**
     * Encodes and writes on the calling thread. Callers that must not block wrap this call in an
     * AppWorkerThread task.
     */
    public void saveStorageState(PersistentItem data, String storageName) {
        putPreference(data.encode(), storageName);
    }

    /**
     * fileInDir rejects a name that resolves outside the folder, so a name such as "../x" throws
     * IOException before anything is written.
     */
    public void saveCachedVideo(String videoFileName, byte[] content) throws IOException {
        File dir = getStorageDir(context, "cached_video_storage");
        File out = fileInDir(dir, videoFileName);
        writeBytes(content, out);
    }

    public void saveCachedImage(String imageFileName, byte[] content) throws IOException {
        File dir = getStorageDir(context, "cached_image_storage");
        File out = fileInDir(dir, imageFileName);
        writeBytes(content, out);
    }

    /**
     * Returns false when the file does not exist or cannot be deleted. The folder itself is
     * created if it was missing.
     */
    public boolean deleteCachedImage(String fileName) throws IOException {
        File dir = getStorageDir(context, "cached_image_storage");
        File out = fileInDir(dir, fileName);
        return out.delete();
    }

    public boolean deleteCachedVideo(String fileName) throws IOException {
        File dir = getStorageDir(context, "cached_video_storage");
        File out = fileInDir(dir, fileName);
        return out.delete();
    }

    public byte[] readCachedImage(String fileName) throws IOException {
        File dir = getStorageDir(context, "cached_image_storage");
        File fl = fileInDir(dir, fileName);
        return readFileBytes(fl);
    }

    public void saveDialogs() {
        saveStorageState(dialogs, "dialogs");
    }

    @Override
    public List getAllItems() {
        return quotes;
    }

    public void saveConManSsl() {
        saveStorageState(conManSsl, "conman_ssl");
    }

    /**
     * A feature counts as enabled when its name is a key in messages, whatever the stored value
     * is.
     */
    @Override
    public boolean isEnabledFor(String featureName) {
        return messages.containsKey(featureName);
    }

    /**
     * A pair with no stored item counts as not allowed.
     */
    @Override
    public boolean isMatch(String secType, String exchangeInfo) {
        DataAvailabilityItem item = getDataAvailability(secType, exchangeInfo);
        return item != null ? item.isAllowed() : false;
    }

    /**
     * Returns the first stored entry, or null when the list is empty.
     */
    public UserCredentialsForDemoEmail getDemoCredentials() {
        List emails = demo.getEmails();
        return Logger2.isEmpty(emails) ? null : (UserCredentialsForDemoEmail) emails.get(0);
    }

    @Override
    public String getString(String key) {
        return (String) messages.get(key);
    }

    public String getDemoValue(String login) {
        return demo.getPasswordForEmail(login);
    }

    /**
     * Every call re-encodes and writes the whole messages holder on the calling thread.
     */
    @Override
    public void putString(String key, String value) {
        messages.put(key, value);
        flushPending();
    }

    /**
     * Stores an empty string under the key instead of deleting it, and saves at once.
     */
    @Override
    public void removeKey(String key) {
        putString(key, "");
    }

    /**
     * Same approach as removeKey, but on the dialogs holder.
     */
    @Override
    public void removeSetting(String key) {
        dialogs.put(key, "");
        saveDialogs();
    }

    /**
     * Replaces the stored list with zero or one entry; a null argument stores an empty list. The
     * save runs on the worker thread.
     */
    public void setDemoCredentials(final UserCredentialsForDemoEmail e) {
        List _values = new ArrayList();
        if (e != null) {
            _values.add(e);
        }
        demo.setEmails(_values);

        AppWorkerThread.getInstance().execute(new Runnable() {
            public void run() {
                saveStorageState(demo, "demo");
            }
        });
    }

    /**
     * After a successful removal, re-saves with only the first remaining entry. Example: [a, b, c]
     * minus a leaves [b, c], getDemoCredentials returns b, and the stored list becomes [b]. If
     * nothing was removed, nothing is saved.
     */
    public void removeDemoCredentials(UserCredentialsForDemoEmail e) {
        if (demo.remove(e)) {
            setDemoCredentials(getDemoCredentials());
        }
    }

    @Override
    public String getUpgradeState() {
        return conManSsl.encode();
    }

    /**
     * Adds in memory on the caller's thread and persists under "known_users" on the worker thread.
     */
    public void addKnownUser(final KnownUsersStorage.KnownUser _knownUser) {
        knownUsers.addKnownUser(_knownUser);

        AppWorkerThread.getInstance().execute(new Runnable() {
            public void run() {
                saveStorageState(knownUsers, "known_users");
            }
        });
    }

    /**
     * Writes empty strings, which loadStorage treats as empty storage on the next load, so nothing
     * is decoded.
     */
    public final void clearDemoAndKnownUsers() {
        putPreference("", "known_users");
        putPreference("", "demo");
    }

    /**
     * Clears the PST token only when it is valid. The log shows whether anything was cleared.
     */
    @Override
    public void clearPermanentData() {
        boolean isCleared = pstStorage.hasValidToken();
        if (isCleared) {
            pstStorage.clearToken();
        }
        Logger2.log("Permanent cleared:" + isCleared, true);
    }

    @Override
    public void clearState() {
        symbolCache.clear();
    }

    /**
     * getStorageDir creates the folder when it is missing, so it normally exists here. The
     * recursive delete also removes the folder itself, and mkdir then recreates it empty.
     */
    public void cleanupSocialSharedStorage() {
        try {
            File existingFilesDir = getStorageDir(context, "atws.app.social_shared");
            if (existingFilesDir.exists()) {
                deleteFilesRecursively(existingFilesDir);
            }
            existingFilesDir.mkdir();
        } catch (Exception e) {
            Logger2.err("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }
    }

    /**
     * Accepts a data URL or bare Base64. Example: "data:image/jpeg;base64,QUJD" splits at the
     * first comma; the text between the first "/" and the first ";" of the header gives ".jpeg",
     * and "QUJD" is decoded. With no comma the whole string is decoded and ".png" is used. A
     * header with no ";" or "/" makes substring throw, and like any other failure this returns
     * null.
     */
    public Uri saveSocialSharedData(String data) {
        try {
            String extension = ".png";
            String[] dataArr = data.split(",", 2);
            if (dataArr.length == 2) {
                extension = "." + dataArr[0].substring(dataArr[0].indexOf("/") + 1, dataArr[0].indexOf(";"));
                data = dataArr[1];
            } else {
                data = dataArr[0];
            }
            byte[] file = Base64Utils.decode(data.getBytes());
            File destination = getStorageDir(context, "atws.app.social_shared");
            // Names the file after the current time in milliseconds.
            File destinationFile = new File(destination, System.currentTimeMillis() + extension);
            writeBytes(file, destinationFile);
            // Returns a content URI under the "atws.fileprovider" authority, so other apps can
            // read the file without a raw file path.
            return FileProvider.getUriForFile(context, "atws.fileprovider", destinationFile);
        } catch (Exception e) {
            Logger2.err("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    /**
     * Deletes depth-first, because a folder can only be deleted once it is empty. listFiles gives
     * null for a plain file, which ends the recursion. A failed delete is ignored, so the folders
     * above it may also stay.
     */
    public final void deleteFilesRecursively(File file) {
        File[] childFiles = file.listFiles();
        if (childFiles != null) {
            for (File child : childFiles) {
                deleteFilesRecursively(child);
            }
        }
        try {
            file.delete();
        } catch (Exception e) {
            Logger2.warning("SharedPersistentStorage.deleteFilesRecursively can't delete file: " + file + ". Cause: " + e.getMessage());
        }
    }

    /** Deletes the file or folder at the path, with all it holds. */
    public void deleteFile(String path) {
        deleteFilesRecursively(new File(path));
    }

    /**
     * Converts the text with the platform default charset, the same one readWebAppFile uses to
     * decode it.
     */
    public void saveTextFile(String name, String mimeType, String content) {
        saveWebAppFile(name, mimeType, content.getBytes());
    }

    /**
     * The MIME map is updated and saved only after the bytes are written. If the write fails, the
     * name is not recorded.
     */
    public void saveWebAppFile(String name, String mimeType, byte[] content) {
        try {
            File dir = getStorageDir(context, "atws.app.web_app_storage");
            File out = fileInDir(dir, name);
            writeBytes(content, out);
            webAppFiles.put(name, mimeType);
            String items = webAppFiles.encode();
            prefs.putString("web_app_files", items);
        } catch (IOException e) {
            Logger2.err("Error saving file: name=" + name + ": " + e, e);
        }
    }

    /**
     * Throws IOException for a name outside the folder or a missing file.
     */
    public String readWebAppFile(String fileName) throws IOException {
        File dir = getStorageDir(context, "atws.app.web_app_storage");
        File fl = fileInDir(dir, fileName);
        byte[] data = readFileBytes(fl);
        return new String(data);
    }

    /**
     * Rejects unsupported schemes before touching the disk. Otherwise it tests whether the
     * normalized URI path starts with the web app folder path; any error counts as false.
     */
    public boolean isWebAppUri(Uri uri) {
        if (!UrlUtil.isSupportedScheme(uri.getScheme())) {
            return false;
        }
        try {
            File dir = getStorageDir(context, "atws.app.web_app_storage");
            return StringUtils.normalizePath(uri.getPath()).startsWith(dir.getPath());
        } catch (Throwable e) {
            Logger2.err("Failed to detect webapp storage", e);
            return false;
        }
    }

    public String getWebAppFile(String fileName) {
        return (String) webAppFiles.get(fileName);
    }

    public String getWebAppFileUri(String fileName) {
        try {
            String res = null;
            File dir = getStorageDir(context, "atws.app.web_app_storage");
            File file = fileInDir(dir, fileName);
            if (file.exists()) {
                res = "file://" + file.getAbsolutePath();
            }
            return res;
        } catch (IOException e) {
            Logger2.err("error loading image: " + e, e);
        }
        return null;
    }

    public void setPreCheckedDialogs(List descriptors) {
        newIntro.applyDescriptors(descriptors);
    }

    public void savePreCheckedDialogs() {
        saveStorageState(preCheckedDialogs, "pre_checked_dialogs");
    }

    /**
     * Applies the descriptors at once; encoding and writing under "NEW_INTRO_STORAGE_ID" happen on
     * the worker thread.
     */
    public void saveNewIntro(final List _introDescriptors) {
        newIntro.saveDescriptors(_introDescriptors);
        AppWorkerThread.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final String itemStr = newIntro.encode();
                Logger2.debug("Saving saveNewIntro: " + itemStr);
                prefs.putString("NEW_INTRO_STORAGE_ID", itemStr);
            }
        });
    }

    /**
     * Always creates the folder when it is missing, and throws IOException if that fails.
     */
    public static File getStorageDir(Context context, String folder) throws IOException {
        return ensureStorageDir(context, folder, true);
    }

    /**
     * With create false, it returns the File even when the folder does not exist. With create
     * true, a failed mkdirs throws.
     */
    public static File ensureStorageDir(Context context, String folder, boolean create) throws IOException {
        File filesDir = context.getFilesDir();
        File storageDir = new File(filesDir, folder);

        if (!storageDir.exists()) {
            if (create) {
                if (!storageDir.mkdirs()) {
                    throw new IOException("unable to create storage dir: " + filesDir.getCanonicalPath());
                }
            }
        }

        return storageDir;
    }

    /**
     * Compares canonical paths, so ".." steps and symbolic links are resolved first. The separator
     * is added to the base so that a sibling such as ".../cached_image_storage2/x" does not pass
     * the prefix test for "cached_image_storage".
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("file is outside of storage dir: " + name);
        }
        return file;
    }

    /**
     * Replaces any existing content, and the finally block closes the stream even when the write
     * throws.
     */
    public static void writeBytes(byte[] bytes, File dest) throws IOException {
        FileOutputStream out = new FileOutputStream(dest);

        try {
            out.write(bytes);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Builds each item lazily and caches it under the full symbol string, so repeat lookups return
     * the same object. An empty or null symbol returns null and caches nothing.
     */
    @Override
    public QuotePersistentItem getItem(String symbol) {
        if (StringUtils.isEmpty(symbol)) {
            return null;
        }
        QuotePersistentItem item = (QuotePersistentItem) symbolCache.get(symbol);
        if (item == null) {
            int conid = ConidExchange.parseConid(symbol);
            String exchange_ = ConidExchange.parseExchange(symbol);
            item = new QuotePersistentItem(new ConidExchange(conid, exchange_));
            symbolCache.put(symbol, item);
        }
        return item;
    }

    /**
     * When the quotes are unchanged, the runnable runs at once on the caller's thread. Otherwise
     * it runs on the worker thread after the write, and the modified flag is cleared right after
     * the batch is queued.
     */
    @Override
    public void runWhenReady(Runnable _runnable) {
        if (!quotes.isModified()) {
            if (_runnable != null) {
                _runnable.run();
            }
            return;
        }

        submitBatch(quotes, _runnable);
        quotes.resetModified();
    }

    /**
     * Every element must be a QuotePagePersistentItem, or the loop throws ClassCastException. Each
     * element is copied through its copy constructor, so the worker thread serializes a snapshot.
     */
    @Override
    public void submitBatch(List items, final Runnable _runnable) {
        final QuoteList copy = new QuoteList();
        for (QuotePagePersistentItem item : (List<QuotePagePersistentItem>) items) {
            copy.add(new QuotePagePersistentItem(item));
        }
        copy.resetModified();
        // Another list replaces the live one here, on the caller's thread; the live list itself
        // stays, so edits made to it after submitBatch() are kept.
        if (items != quotes) {
            quotes = copy;
        }

        AppWorkerThread.getInstance().execute(new Runnable() {
            public void run() {
                // The copy is written.
                String items_ = QuotePagePersistentItem.serializeList(copy);
                // An empty serialization skips the write, so the value already stored stays.
                if (StringUtils.isNotEmpty(items_)) {
                    prefs.putString("quotes", items_);
                }
                if (_runnable != null) {
                    _runnable.run();
                }
            }
        });
    }

    /**
     * Looks only at dialog keys; a key blanked by removeSetting still counts as present.
     */
    @Override
    public boolean hasKey(String key) {
        return dialogs.containsKey(key);
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    /** Every store is loaded in the constructor. */
    @Override
    public boolean isInitialized() {
        return true;
    }

    /** Reads the quotes, messages and dialogs again from the preferences. */
    @Override
    public void refresh() {
        loadQuotes();
        loadMessages();
        loadDialogs();
    }

    /**
     * Sets the quotes page index in AppConfig back to 0.
     */
    @Override
    public void resetVersion() {
        setVersion(0);
    }

    /**
     * Runs saveAsync, which clears the PST token and the read-only user settings.
     */
    @Override
    public void clearReadOnlyData() {
        saveAsync();
    }

    /** The positions chosen on the close-all-positions screen. */
    @Override
    public Map loadCloseAllPositions() {
        // An absent key gives an empty string, so an empty map is decoded.
        MapBackedStorage store = new MapBackedStorage();
        store.decode(prefs.getString("close_all_positions_data", ""));
        return store.toMap();
    }

    @Override
    public void saveCloseAllPositions(Map data) {
        MapBackedStorage store = new MapBackedStorage();
        store.fromMap(data);
        prefs.putString("close_all_positions_data", store.serialize());
    }

    /**
     * Returns AppConfig's stored quotes page index, the same value getCurrentIndex returns.
     */
    @Override
    public int size() {
        int size = AppConfig.instance.getQuotesPageIndex();
        return size;
    }

    /**
     * Changes memory only; commit() writes dataAvailability to the preferences.
     */
    @Override
    public void putFlag(String secType, String exchangeInfo, boolean acceptance) {
        dataAvailability.add(new DataAvailabilityItem(secType, exchangeInfo, acceptance));
    }

    /**
     * Needs the user storage. Without it the method logs an error and returns null, and a user
     * with no market data gets the EMPTY item for any pair.
     */
    @Override
    public DataAvailabilityItem getDataAvailability(String secType, String exchangeInfo) {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            Logger2.err("Error: no UserPersistentStorage");
            return null;
        }
        if (storage.hasNoMarketData()) {
            return DataAvailabilityItem.EMPTY;
        }
        return dataAvailability.findBySecTypeAndExchange(secType, exchangeInfo);
    }

    @Override
    public void save() {
        saveStorageState(featureIntroStorage, "feature_intro");
    }

    /**
     * Persists dataAvailability, then logs what was saved.
     */
    @Override
    public void commit() {
        saveStorageState(dataAvailability, "data_availability");
        logDataAvailabilityState("MD Availability delayed data acceptance save:");
    }

    /**
     * Joins each item's description with commas. Example: two items give "prefix" + "a,b"; no
     * items give "prefix" + "empty".
     */
    public final void logDataAvailabilityState(String prefix) {
        StringBuilder info = new StringBuilder();
        for (DataAvailabilityItem item : (Collection<DataAvailabilityItem>) dataAvailability.getItems()) {
            if (info.length() > 0) {
                info.append(",");
            }
            info.append(item.describe());
        }
        Logger2.log(prefix + (info.length() > 0 ? info.toString() : "empty"), true);
    }

    /**
     * An empty serialization leaves the stored layouts as they are.
     */
    @Override
    public void flush() {
        String layoutStorageData = TableLayoutRegistry.getInstance().serialize();
        if (StringUtils.isNotEmpty(layoutStorageData)) {
            prefs.putString("layouts", layoutStorageData);
        }
    }

    /**
     * With nothing stored, the panel starts expanded at position 0.
     */
    @Override
    public ScrollablePricePanel.ScrollState getScrollState() {
        boolean expanded = prefs.getBoolean("scrollable_price_panel_expanded", true);
        int position = prefs.getInt("scrollable_price_panel_position", 0);
        return new ScrollablePricePanel.ScrollState(expanded, position);
    }

    @Override
    public void setScrollState(ScrollablePricePanel.ScrollState _state) {
        prefs.putBoolean("scrollable_price_panel_expanded", _state.expanded);
        prefs.putInt("scrollable_price_panel_position", _state.position);
    }

    @Override
    public void setVersion(int version_) {
        AppConfig.instance.setQuotesPageIndex(version_);
    }

    @Override
    public int getCurrentIndex() {
        return AppConfig.instance.getQuotesPageIndex();
    }

    /**
     * Clears all three holders before saving them, so the stored strings become the empty
     * encodings. The login intents are cleared only when NavigationHub provides them. Any
     * exception is logged and not rethrown.
     */
    public void resetAllStorage() {
        try {
            messages.clear();
            dialogs.clear();
            preCheckedDialogs.clear();
            flushPending();
            saveDialogs();
            savePreCheckedDialogs();
            SessionAccess loginIntents = NavigationHub.getLoginIntents();
            if (loginIntents != null) {
                loginIntents.clearState();
            }
        } catch (Exception e) {
            Logger2.err("SharedPersistentStorage.resetAllStorage failed", e);
        }
    }

    public void resetConManSsl() {
        conManSsl.clear();
        saveConManSsl();
    }

    /**
     * Saves on the calling thread after each update.
     */
    @Override
    public void updateSslStatus(long timestamp, String name, MiscUrlsChecker.SslStatus status) {
        conManSsl.updateSslStatus(timestamp, name, status);
        saveConManSsl();
    }

    @Override
    public boolean hasReadOnlyUser() {
        return StringUtils.isNotEmpty(AppConfig.instance.getRoUname());
    }

    @Override
    public String getLastLogin() {
        return prefs.getString("TIME_ZONE");
    }

    /**
     * Stores the value under the same "TIME_ZONE" key that getLastLogin returns.
     */
    @Override
    public void remove(String value) {
        prefs.putString("TIME_ZONE", value);
    }

    /**
     * Uses the same "SECOND_FACTOR_SMS_DIALOG" key that getVersion reads.
     */
    @Override
    public void setLaunchCount(int val) {
        prefs.putInt("SECOND_FACTOR_SMS_DIALOG", val);
    }

    @Override
    public int getVersion() {
        return prefs.getInt("SECOND_FACTOR_SMS_DIALOG");
    }

    @Override
    public PreferencesWrapper getPrefs() {
        return prefs;
    }

    /**
     * Runs on the calling thread. It drops the PST token first, then the read-only user name and
     * the read-only login switch.
     */
    @Override
    public void saveAsync() {
        clearPermanentData();
        AppConfig.instance.setRoUname(null);
        AppConfig.instance.setEnableReadOnlyLogin(false);
    }

    @Override
    public void reset() {
        AppConfig.instance.setResetQuotes(false);
    }

    /**
     * Writes the whole messages holder on the calling thread.
     */
    @Override
    public void flushPending() {
        saveStorageState(messages, "messages");
    }

    /**
     * Only logs the current data-availability items; nothing is cleared.
     */
    @Override
    public void clearAll() {
        logDataAvailabilityState("MD Availability delayed data acceptance state:");
    }

    /** Where an expired password is changed: the password reset page of the misc urls. */
    public String passwordChangeUrl() {
        return miscUrls.getPassResetDirUrl();
    }

    /** The trading permission stored for the user, read while the app is not connected. */
    public Permissions permissions() {
        return new Permissions();
    }

    /**
     * Holds no state. Each call looks up the current user storage again.
     */
    public static final class Permissions {
        /** The user's storage is not read-only; false without a user storage. */
        public boolean isReadWrite() {
            PersistentStorage user = UserPersistentStorage.getInstance();
            return user != null && !user.isReadOnly();
        }
    }
}
