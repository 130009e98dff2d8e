package atws.activity.lorvavia;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import utils.Logger2;

/**
 * Drives the pages of a LorvaViaHostFragment: it shows one child fragment at a time in the host's
 * root holder, and decides what back does.
 */
public abstract class LorvaViaFragmentController {

    /**
     * What a back press did: whether the controller handled it, and whether the host should still
     * go back (leave the screen).
     */
    public static final class BackPressedResult {
        public static final BackPressedResult NOT_HANDLED = new BackPressedResult(false, true);
        public static final BackPressedResult HANDLED_AND_BACK = new BackPressedResult(true, true);
        public static final BackPressedResult HANDLED_AND_NOTBACK = new BackPressedResult(true, false);

        public final boolean m_handled;
        public final boolean m_back;

        private BackPressedResult(boolean handled, boolean back) {
            m_handled = handled;
            m_back = back;
        }
    }

    private final LorvaViaHostFragment<?, ?> m_hostFragment;

    private final int m_rootHolder;

    private final Bundle m_extras;

    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder) {
        this(savedInstanceState, hostFragment, rootHolder, null);
    }

    public LorvaViaFragmentController(Bundle savedInstanceState, LorvaViaHostFragment<?, ?> hostFragment, int rootHolder, Bundle extras) {
        m_hostFragment = hostFragment;
        m_rootHolder = rootHolder;
        m_extras = extras != null ? extras : (hostFragment.getArguments() != null ? hostFragment.getArguments() : new Bundle());
    }

    public LorvaViaHostFragment<?, ?> getHostFragment() {
        return m_hostFragment;
    }

    public int rootHolder() {
        return m_rootHolder;
    }

    public Bundle getExtras() {
        return m_extras;
    }

    public FragmentManager fragmentManager() {
        return m_hostFragment.getChildFragmentManager();
    }

    /**
     * The page shown in the root holder, or null.
     */
    public Fragment getFragment() {
        return fragmentManager().findFragmentById(m_rootHolder);
    }

    /**
     * Shows the fragment in the root holder in place of the current page.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = fragmentManager();
        if (fragmentManager.isStateSaved()) {
            Logger2.warning(getClass().getSimpleName() + ".showFragment skipped after the state was saved: " + tag);
            return;
        }
        fragmentManager.beginTransaction().replace(m_rootHolder, fragment, tag).commitNow();
        setupTitle();
    }

    /**
     * The title of the screen; none by default.
     */
    public String titleText() {
        return null;
    }

    public void setupSubtitle() {
    }

    public void setupCloseButton() {
    }

    /**
     * Applies the title, subtitle and close button of the page shown.
     */
    public void setupTitle() {
        String title = titleText();
        if (title != null && m_hostFragment.getActivity() != null) {
            m_hostFragment.getActivity().setTitle(title);
        }
        setupSubtitle();
        setupCloseButton();
    }

    /**
     * A back press goes back through the pages put on the back stack; without any the screen goes
     * back.
     */
    public BackPressedResult handleBackPressed() {
        FragmentManager fragmentManager = fragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return BackPressedResult.NOT_HANDLED;
    }

    public BackPressedResult onBackPressed() {
        return handleBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment page = getFragment();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host is going away for good.
     */
    public void onDestroy() {
    }
}
