package gcm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.push.PushRegistrationManager;

import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import text.StringUtils;

/**
 * The push notification state of this device: whether push can be had (Google Play services, or
 * the simulated availability of the settings) and whether the user's device is registered for it.
 * Listeners register for availability changes.
 */
public final class GcmRegistry {

    private static final List<GcmAvailabilityListener> LISTENERS = new CopyOnWriteArrayList<>();

    private GcmRegistry() {
    }

    public static GcmAvailability getGcmAvailability() {
        Boolean simulated = AppConfig.instance != null ? AppConfig.instance.getSimGcmAvailability() : null;
        if (simulated != null) {
            return simulated ? GcmAvailability.AVAILABLE : GcmAvailability.unavailable("simulated: push is not available");
        }
        return PushRegistrationManager.isGooglePlayServicesAvailable()
                ? GcmAvailability.AVAILABLE
                : GcmAvailability.unavailable("Google Play services are not available");
    }

    /** Whether the user's device holds a push registration id. */
    public static boolean isRegistered() {
        PersistentStorage storage = UserPersistentStorage.getInstance();
        return storage != null && StringUtils.isNotEmpty(storage.gcmRegistrationId());
    }

    public static void addListener(GcmAvailabilityListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(GcmAvailabilityListener listener) {
        LISTENERS.remove(listener);
    }
}
