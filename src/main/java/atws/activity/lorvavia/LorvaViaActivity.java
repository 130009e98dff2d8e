package atws.activity.lorvavia;

import android.app.Activity;
import android.view.Menu;

import atws.activity.base.BaseSingleFragmentActivity;

import text.Logger;

import utils.NamedLogger;

/**
 * Base of the authenticator screens: an activity hosting one LorvaViaHostFragment, whose
 * controller drives the pages and decides what back does.
 */
public abstract class LorvaViaActivity<T extends LorvaViaHostFragment<?, ?>> extends BaseSingleFragmentActivity<T> {

    /** The log of the authenticator screens. */
    public static final Logger LOG = new NamedLogger("LorvaVia");

    public abstract T createHostFragment();

    @Override
    public T createFragment() {
        return createHostFragment();
    }

    /** Closes the screen and takes its task out of the recent apps list. */
    public static void finishAndRemoveFromRecentsList(Activity activity) {
        activity.finishAndRemoveTask();
    }

    /** True for screens started in a task of their own, as from a link. */
    public boolean runInSeparateTask() {
        return false;
    }

    private boolean m_show3dot;

    /** Shows or hides the overflow ("3 dot") menu: the current page tells whether it has one. */
    public void show3dot(boolean show) {
        if (m_show3dot != show) {
            m_show3dot = show;
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(m_show3dot);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        T fragment = fragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
