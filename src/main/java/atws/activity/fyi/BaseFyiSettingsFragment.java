/*
 * Hosts the FYI notification settings screen. It inflates the layout, gets a FyiSettingsController
 * from the subclass in onViewCreatedGuarded, and forwards lifecycle events, GCM availability
 * changes and received settings to it. The flag that says whether to show why GCM is unavailable
 * lives in a field and survives recreation under "show reason". Every call on the controller
 * assumes onViewCreatedGuarded has already run.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiHost;
import atws.shared.fyi.FyiSettingsController;
import atws.shared.fyi.FyiSettingsListener;
import atws.shared.fyi.FyiSettingsSubscriptionLogic;
import atws.shared.gcm.GcmAvailability;

import org.json.JSONException;

public abstract class BaseFyiSettingsFragment extends BaseFragment<FyiSettingsSubscription> implements FyiSettingsListener {

    public Activity activity() { return getActivity(); }

    /**
     * Built in onViewCreatedGuarded and null before that.
     */
    private FyiSettingsController m_fyiLogic;

    private boolean m_showGcmUnavailabilityReason = false;

    @Override
    public void showGcmUnavailabilityReason(boolean showGcmUnavailabilityReason) {
        m_showGcmUnavailabilityReason = showGcmUnavailabilityReason;
    }

    @Override
    public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        return new FyiSettingsSubscription(key);
    }

    @Override
    public boolean showGcmUnavailabilityReason() {
        return m_showGcmUnavailabilityReason;
    }

    public abstract FyiSettingsController createLogic(Bundle savedInstanceState);

    @Override
    public FyiHost fyiSubscription() {
        // The cast relies on the subscription being the FyiSettingsSubscription from
        // createSubscription, which implements FyiHost.
        return (FyiHost) getOrCreateSubscription();
    }

    @Override
    public void gcmAvailabilityUpdated(GcmAvailability gcmAvailability) {
        m_fyiLogic.onGcmStatusChanged(gcmAvailability);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // stop the settings logic before the hosting activity handles back
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                m_fyiLogic.onStop();
                // The callback disables itself before passing back on to the activity; otherwise
                // onBackPressed would send the event straight back into this callback.
                this.setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fyi_settings, container, false);
        // Restores the flag on recreation; a fresh start defaults to false.
        m_showGcmUnavailabilityReason = savedInstanceState != null && savedInstanceState.getBoolean("show reason", false);
        return view;
    }

    @Override
    public void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData fyiConfig) {
        logger().log(".onFyiSettings FYI config received in FyiSettingsActivity: " + fyiConfig, true);
        // Received settings make the controller apply its state again.
        m_fyiLogic.restoreState();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_fyiLogic.refresh();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Written before the superclass call, so the flag and the controller's state go into the
        // bundle that createLogic receives on recreation.
        outState.putBoolean("show reason", m_showGcmUnavailabilityReason);
        m_fyiLogic.onSave(outState);
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(final View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_fyiLogic = createLogic(savedInstanceState);
    }

    public boolean privacyMode() {
        BaseActivity activity = getBaseActivity();
        // False when no BaseActivity is attached.
        return activity != null && activity.privacyMode();
    }
}
