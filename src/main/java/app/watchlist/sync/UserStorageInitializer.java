package app.watchlist.sync;

import android.content.Context;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.BaseClient;
import atws.shared.persistent.KnownUsersStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import com.connection.auth2.AuthenticationHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import login.UserCredentials;

import text.StringUtils;
import utils.Logger2;
import utils.TextHelper;

/**
 * Processes user storages after the user logon. Function logic depends on user.
 */
public class UserStorageInitializer {

    public final BaseClient loginParameters;
    public final Context context;
    /**
     * Set by start and cleared by the first initializeIfReady that sees a logged-in client.
     * Storage is therefore initialized at most once per start.
     */
    public final AtomicBoolean pending = new AtomicBoolean();

    public UserStorageInitializer(BaseClient loginParameters, Context context) {
        this.loginParameters = loginParameters;
        this.context = context;
    }

    /**
     * @return true if the given user is logging in for the first time on this device.
     */
    public static boolean isFirstTimeUser(UserCredentials userCredentials) {
        // Null credentials never count as a first-time user.
        if (userCredentials == null) return false;
        else if (UserCredentials.isSameAsDefault(userCredentials) && !UserCredentials.isDemoCredentials(userCredentials)) {
            // Old demo login: the user is new if no persistent items are stored yet.
            boolean firstTimeUser = Logger2.isNullOrEmpty(SharedPersistentStorage.getInstance().getAllItems());
            if (Logger2.isLogAllEnabled()) {
                Logger2.log(String.format("UserStorageInitializer.first-time-user: old demo login - detected '%s' user.", firstTimeUser ? "first time" : "known"));
            }
            return firstTimeUser;
        } else {
            /* The user is assumed to be new if the login name is not in the saved list of known users. */
            String login = UserCredentials.isDemoCredentials(userCredentials) ? userCredentials.getDemoEmail() : userCredentials.getLogin();
            // Demo credentials are keyed by demo email, all others by login name.
            boolean isKnownUserMissing = SharedPersistentStorage.getInstance().isKnownUserMissing(new KnownUsersStorage.KnownUser(login));
            if (!isKnownUserMissing) {
                if (Logger2.isLogAllEnabled()) {
                    // The login appears in the log only while an authentication override is
                    // active.
                    Logger2.log(String.format("UserStorageInitializer.first-time-user: detected known '%s' user %s.",
                            UserCredentials.isSameAsDefault(userCredentials) ? "demo" : "prod",
                            !AuthenticationHandler.isOverrideActive() ? "" : login));
                }
                // Always false here: the user is in the known list.
                return isKnownUserMissing;
            }
            /* Checking the user persistent storage file associated with the login name. */
            String prefFilePath = ConfigMigrationState.getPrefsFilePath(TextHelper.normalize(login));
            // Reached only when the known list lacks the login. A prefs file existing under the
            // normalized login still marks the user as known.
            boolean firstTimeUserByFile = !new File(prefFilePath).exists();
            Logger2.log(String.format("UserStorageInitializer.first-time-user: old checking by file - detected '%s' user %s.",
                    firstTimeUserByFile ? "first time" : "known", !AuthenticationHandler.isOverrideActive() ? "" : login));
            return firstTimeUserByFile;
        }
    }

    /**
     * Saves the current authorized user as a KnownUser into the known set.
     */
    public static void saveUserAsKnown(UserCredentials userCredentials) {
        // With null credentials, only an error is logged and nothing is saved.
        if (userCredentials == null) {
            Logger2.err("UserStorageInitializer.first-time-user: failed due UserCredentials is null.");
            return;
        }
        KnownUsersStorage.KnownUser knownUser;
        if (UserCredentials.isDemoCredentials(userCredentials)) {
            knownUser = new KnownUsersStorage.KnownUser(userCredentials.getDemoEmail());
        } else {
            /* A paper or alias user name, if present, is stored as an additional id. */
            String login = userCredentials.getLogin();
            String paperUserName = userCredentials.getPaperUserName();
            String aliasUserName = userCredentials.getAliasUserName();
            // A paper user name takes precedence over an alias. At most one extra id is stored.
            if (StringUtils.isNotNull(paperUserName)) {
                knownUser = new KnownUsersStorage.KnownUser(login);
                knownUser.addId(paperUserName);
            } else if (StringUtils.isNotNull(aliasUserName)) {
                knownUser = new KnownUsersStorage.KnownUser(login);
                knownUser.addId(aliasUserName);
            } else {
                knownUser = new KnownUsersStorage.KnownUser(login);
            }
        }
        if (AuthenticationHandler.isOverrideActive()) {
            Logger2.logDetailed("UserStorageInitializer.saveUserAsKnown:first-time-user saving user's pair " + knownUser, true);
        }
        SharedPersistentStorage.getInstance().addKnownUser(knownUser);
    }

    public void initializeIfReady() {
        // If not yet logged in, pending stays set, so a later call after login still initializes.
        if (loginParameters.isLoggedIn()) {
            if (pending.getAndSet(false)) { // Process only once per start()
                String userName = loginParameters.resolveEncryptedClientName();
                if (StringUtils.isNotNull(userName)) {
                    UserPersistentStorage.init(TextHelper.normalize(userName), context);
                    UserPersistentStorage.getInstance().setInitialized();
                } else {
                    Logger2.err("UserStorageInitializer: failed to initialize user specific storage with loginParameters =" + loginParameters.getTokenManager());
                }
            }
        }
    }

    /**
     * Re-arms the one-time initialization, then tries it at once.
     */
    public void start() {
        pending.set(true);
        this.initializeIfReady();
    }

}
