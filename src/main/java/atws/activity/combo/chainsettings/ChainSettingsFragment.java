/*
 * Shows chain settings without a subscription and hands all work to ChainSettingsLogic. The logic
 * is built when the view is created, from the chain_settings layout and the conidex and
 * default-section arguments, and then receives pause, resume, state saving and save-and-exit
 * calls.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import chainsettings.ChainSettingsLogic;

public class ChainSettingsFragment extends BaseFragment {
    public static final String CONIDEX = "conidex";
    public static final String DEFAULT_SECTION = "default_section";

    private ChainSettingsLogic m_logic;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        // intentionally empty
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.chain_settings, container, false);
        // Assumes the arguments are set; the host activity passes its intent extras, which should
        // hold both keys.
        String conidex = getArguments().getString(CONIDEX);
        String defaultSection = getArguments().getString(DEFAULT_SECTION);
        // The saved state is passed to both the constructor and initialize, so both can restore
        // from it.
        m_logic = new ChainSettingsLogic(getActivity(), rootView, conidex, defaultSection, savedInstanceState);
        m_logic.initialize(savedInstanceState);
        return rootView;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_logic != null) {
            m_logic.onPause();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_logic != null) {
            m_logic.onResume();
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // Only the logic writes state here, and the call assumes the view, and with it m_logic,
        // has already been created.
        m_logic.saveState(outState);
    }

    /**
     * Does nothing if the view was never created, so Back has no effect until m_logic exists.
     */
    public void saveAndExit() {
        if (m_logic != null) {
            m_logic.saveAndExit();
        }
    }
}
