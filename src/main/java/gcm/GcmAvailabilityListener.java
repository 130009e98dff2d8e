package gcm;

import atws.shared.gcm.GcmAvailability;

/**
 * Told when the availability of push notifications on this device changes.
 */
public interface GcmAvailabilityListener {

    void onGcmAvailability(GcmAvailability availability);
}
