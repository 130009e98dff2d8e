/*
 * Links an FYI settings screen's lifecycle to FyiSettingsAdapter: it restores the adapter from the
 * host's subscription data at construction, and on stop saves views into the model before
 * submitting changes.
 */
package atws.shared.fyi;

import android.os.Bundle;

import atws.shared.gcm.GcmAvailability;

import resources.LayoutIds;

public class FyiSettingsController {

    protected final FyiSettingsListener host;
    private final FyiSettingsAdapter adapter;
    public Bundle pendingState;

    public FyiSettingsController(FyiSettingsListener host, Bundle savedInstanceState) {
        this.host = host;
        this.adapter = createAdapter(host);
        this.pendingState = savedInstanceState;
        restoreState();
    }

    protected FyiSettingsAdapter createAdapter(FyiSettingsListener host) {
        return new FyiSettingsAdapter(host, LayoutIds.fyi_settings_content);
    }

    public void refresh() {
        adapter.applyData();
    }

    public void onSave(Bundle saveInstanceState) {
        adapter.save(saveInstanceState);
    }

    public void onStop() {
        // Views are saved into the model first, so the submitted changes include the latest switch
        // and slider positions.
        adapter.save(null);
        host.fyiSubscription().submitChanges();
    }

    public void restoreState() {
        final FyiSettingsSubscriptionLogic.FyiConfigurationData _data = host.fyiSubscription().getConfigurationData();
        adapter.restore(_data, pendingState);
        // The saved state is used by the first restore only, so later restores do not reapply an
        // old viewport.
        pendingState = null;
        adapter.applyData();
    }

    public void onGcmStatusChanged(GcmAvailability gcmAvailability) {
        adapter.applyAvailability(gcmAvailability);
    }
}
