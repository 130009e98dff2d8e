package atws.activity.config;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.shared.activity.config.SettingScreen;
import atws.shared.activity.config.SettingsActivityHost;
import control.ConnectionController;

/**
 * The settings, opened at one of their screens (SettingScreen). They are the logged-in session's: without a
 * login nothing opens.
 */
public class SettingsActivity extends BaseSingleFragmentActivity<SettingScreenFragment> implements SettingsActivityHost {

    public static void openSettingsScreenIfAuthorized(Activity activity, SettingScreen screen) {
        if (activity != null && ConnectionController.isAuthorizedOf(ConnectionController.getInstance())) {
            activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra(SettingScreenFragment.SCREEN_ID, screen.getId()));
        }
    }

    @Override
    public SettingScreenFragment createFragment() {
        SettingScreenFragment fragment = new SettingScreenFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /** The login changed the auto-reconnect setting: the screen is built anew from the settings. */
    @Override
    public void syncAutoReconnectPreference() {
        recreate();
    }
}
