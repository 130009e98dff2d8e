/*
 * Declares one accessor through which an implementer hands out its androidx Fragment.
 */
package atws.shared.activity.base;

import androidx.fragment.app.Fragment;

public interface FragmentProvider {
    Fragment getFragment();
}
