/*
 * Gives access to the fragment that shows FYI content, as an IBaseFragment.
 */
package atws.shared.fyi;

import atws.activity.base.IBaseFragment;

public interface FyiFragmentHost {
    IBaseFragment fyiFragment();
}
