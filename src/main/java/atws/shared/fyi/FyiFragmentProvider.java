package atws.shared.fyi;

import atws.activity.base.ActivityHost;

/**
 * The notifications screen: besides the FYI fragment it gives those of the bulletin and push tabs.
 */
public interface FyiFragmentProvider extends FyiFragmentHost {
    ActivityHost bulletinFragment();

    ActivityHost twsPushFragment();
}
