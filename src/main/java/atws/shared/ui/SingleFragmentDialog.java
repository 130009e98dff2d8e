/*
 * A dialog fragment that hosts exactly one child fragment, supplied by the subclass through
 * createFragment, inside a container layout. When the view is built it first looks for a child
 * already tagged DIALOG_TAG, which the child fragment manager keeps across recreation, and creates
 * and adds a new one only if none is found. onResume sizes the container from the heightPixels and
 * widthPixels returned by BaseUIUtil.m1, capping the width at the dialog_max_width dimension.
 */
package atws.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.BaseUIUtil;

import resources.LayoutIds;
import resources.DimenRes;
import resources.ViewIds;

import java.util.List;

import app.resources2.ResourceStrings;

public abstract class SingleFragmentDialog extends BaseDialogFragment {
    private static final String DIALOG_TAG = "FRAGMENT_IN_DIALOG";

    private Fragment m_fragment;
    private ViewGroup m_containerView;

    public abstract Fragment createFragment(FragmentManager childFragmentManager);

    public Fragment fragment() {
        return m_fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_containerView = (ViewGroup) inflater.inflate(LayoutIds.single_fragment_dialog, null);

        FragmentManager childFragmentManager = getChildFragmentManager();
        List<Fragment> fragments = childFragmentManager.getFragments();
        // Reusing the tagged fragment keeps a second copy from being added after the dialog is
        // recreated.
        if (fragments != null) for (Fragment fragment : fragments) {
            if (DIALOG_TAG.equals(fragment.getTag())) {
                m_fragment = fragment;
                break;
            }
        }

        if (m_fragment == null) {
            m_fragment = createFragment(childFragmentManager);
            childFragmentManager.beginTransaction().add(ViewIds.fragment_container, m_fragment, DIALOG_TAG).commit();
        }

        return m_containerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_containerView != null) {
            // Example: with heightPixels 1920, widthPixels 1080 and dialog_max_width 600, the
            // height becomes 1344 and the width min(972, 600) = 600.
            m_containerView.getLayoutParams().height = (int) (BaseUIUtil.m1(getContext()).heightPixels * 0.7);
            m_containerView.getLayoutParams().width = Math.min(
                    (int) (BaseUIUtil.m1(getContext()).widthPixels * 0.9),
                    ResourceStrings.getDimensionPixelSize(DimenRes.dialog_max_width));
        }
    }

    @Override
    public void setArguments(Bundle args) {
        if (m_fragment != null) {
            m_fragment.setArguments(args);
        }
    }
}
