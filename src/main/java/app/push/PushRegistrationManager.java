package app.push;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import app.navigation.NavigationHub;

import text.StringUtils;

/**
 * Registers the device for push notifications and says which push channels are on: the store's
 * push (a registration id from the platform's push provider) and the app's own push connection
 * (IB push, on where a push service farm is configured). This build carries no push provider
 * library, so a registration always ends in onError.
 */
public final class PushRegistrationManager {

    /** The outcome of a registration: the id the backend sends notifications to. */
    public static final class RegistrationResult {
        private final String m_registrationId;

        public RegistrationResult(String registrationId) {
            m_registrationId = registrationId;
        }

        public String getRegistrationId() {
            return m_registrationId;
        }
    }

    public interface RegistrationListener {
        void onSuccess(RegistrationResult result);

        void onError(String error);
    }

    private static final PushRegistrationManager INSTANCE = new PushRegistrationManager();

    private PushRegistrationManager() {
    }

    public static PushRegistrationManager getInstance() {
        return INSTANCE;
    }

    public void register(RegistrationListener listener) {
        listener.onError(isGooglePlayServicesAvailable()
            ? "no push provider in this build"
            : "Google Play services are not available");
    }

    /** The user allows push notifications. */
    public static boolean isPushEnabled() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null && storage.isPushEnabled();
    }

    /** The app's own push connection is configured. */
    public static boolean isIbPushEnabled() {
        return AppConfig.instance != null && StringUtils.isNotEmpty(AppConfig.instance.getIbPushServiceFarm());
    }

    public static boolean isGooglePlayServicesAvailable() {
        Context context = NavigationHub.isPlatformSet() ? NavigationHub.getPortfolioIntents().getApplication() : null;
        return context != null && GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }
}
