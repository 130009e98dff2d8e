/*
 * Contract for the settings fragment; FyiSettingsSubscriptionLogic finds it by casting the host
 * fragment and pushes it loaded configuration and GCM availability changes.
 */
package atws.shared.fyi;

import android.view.View;

import atws.shared.gcm.GcmAvailability;

public interface FyiSettingsListener {
    View findViewById(int id);

    FyiHost fyiSubscription();

    void gcmAvailabilityUpdated(final GcmAvailability availability);

    void showGcmUnavailabilityReason(boolean show);

    boolean showGcmUnavailabilityReason();

    /**
     * Called by applyActiveConfiguration, through runOnUiThread, once both the full and the active
     * configuration lists have arrived.
     */
    void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData configurationData);
}
