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
public class SettingsActivity extends BaseSingleFragmentActivity<BaseSettingFragment> implements SettingsActivityHost {

    public static void openSettingsScreenIfAuthorized(Activity activity, SettingScreen screen) {
        if (activity != null && ConnectionController.isAuthorizedOf(ConnectionController.getInstance())) {
            activity.startActivity(new Intent(activity, SettingsActivity.class).putExtra(SettingScreenFragment.SCREEN_ID, screen.getId()));
        }
    }

    @Override
    public BaseSettingFragment createFragment() {
        BaseSettingFragment fragment = createScreenFragment(SettingScreen.fromId(getIntent().getStringExtra(SettingScreenFragment.SCREEN_ID)));
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /** The screens with a fragment of their own; the others are built from their settings alone. */
    private static BaseSettingFragment createScreenFragment(SettingScreen screen) {
        switch (screen) {
            case ACCOUNT:
                return new AccountSettingFragment();
            case TRADING:
                return new TradingSettingFragment();
            case DISPLAY:
                return new DisplaySettingFragment();
            case ADVANCED:
                return new AdvancedSettingFragment();
            default:
                return new SettingScreenFragment();
        }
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
