package atws.activity.config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config.SettingScreen;

/**
 * The settings list (SettingsListAdapter), a page of the main screen that the navigation menu's settings entry
 * opens; a row opens its screen in SettingsActivity.
 */
public class MainSettingsFragment extends BaseFragment<BaseSubscription> implements SettingsAdapter.SettingScreenListener, RootContainerActivity.RootFragment {

    /** The list shows the settings that the settings builder holds: it subscribes to nothing. */
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraData) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new SettingsListAdapter(this));
        return list;
    }

    @Override
    public String getTitle() {
        return getString(R.string.SETTINGS);
    }

    @Override
    public void openSpecificSettingScreen(Context context, String screen, boolean isFromQuote) {
        SettingsActivity.openSettingsScreenIfAuthorized(getActivity(), SettingScreen.fromId(screen));
    }
}
