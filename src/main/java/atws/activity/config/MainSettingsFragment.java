package atws.activity.config;

import androidx.recyclerview.widget.RecyclerView;

import atws.impact.setting.ImpactMainSettingsFragment;

/**
 * The settings list (SettingsListAdapter), a page of the main screen that the navigation menu's settings entry
 * opens; a row opens its screen in SettingsActivity. It is the impact build's settings page with the regular list.
 */
public class MainSettingsFragment extends ImpactMainSettingsFragment {

    @Override
    public RecyclerView.Adapter<?> createAdapter() {
        return new SettingsListAdapter(this);
    }
}
