/*
 * Activity that shows one root fragment in a container and routes managed dialogs to its
 * fragments. On creation it either hands off to single-fragment mode and finishes, or restores the
 * last fragment class from user storage and installs it as the root. Creating and preparing
 * dialogs is delegated to added fragments that implement ActivityHost. The ids of dialogs created
 * this way are recorded, so popBackStack can remove them all before it pops.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.debug.TestFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.activity.base.BackStackOwner;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import java.util.List;
import java.util.Vector;

import utils.Logger2;

public class MultiFragmentActivity extends BaseFragmentActivity implements BackStackOwner {

    /**
     * Root fragment used when user storage is absent or holds no last fragment class.
     */
    private final static Class<TestFragment> DEF_FRAGMENT_CLASS = TestFragment.class;
    /**
     * Ids of dialogs supplied by fragments in onCreateDialog; emptied in removeAllDialogs.
     */
    private Vector<Integer> m_managedDialogIds = new Vector<>();

    private void removeAllDialogs() {
        for (Integer id : m_managedDialogIds) {
            removeDialog(id);
        }
        m_managedDialogIds.clear();
    }

    @Override
    public int getThemeId() {
        return R.style.MultiFragmentTheme;
    }

    /**
     * need2Replace has three states: null when the container already holds the requested class, so
     * nothing happens; FALSE when the container is empty, so the fragment is added; TRUE when
     * another class is there, so it is replaced. For example, a TestFragment root with
     * TestFragment requested yields null and no transaction.
     */
    public static void startRootFragment(AppCompatActivity activity, final Class<? extends Fragment> fragmentClass) {
        if (ConnectionController.isExtLogEnabled()) Logger2.debug("MultiFragmentActivity.startRootFragment() fragmentClass=" + fragmentClass);

        try {
            FragmentManager fragmentMgr = activity.getSupportFragmentManager();
            List<Fragment> fragments = fragmentMgr.getFragments();
            if (ConnectionController.isExtLogEnabled()) Logger2.debug(" fragments=" + fragments);

            Fragment curRootFragment = fragmentMgr.findFragmentById(R.id.fragment_container);
            if (ConnectionController.isExtLogEnabled()) Logger2.debug("  rootFragment=" + curRootFragment);

            Boolean need2Replace = null;
            if (curRootFragment == null) {
                need2Replace = Boolean.FALSE;
            } else {
                boolean sameClass = curRootFragment.getClass().equals(fragmentClass);
                if (ConnectionController.isExtLogEnabled()) Logger2.debug("   sameClass=" + sameClass);

                if (!sameClass) {
                    need2Replace = Boolean.TRUE;
                }
            }

            if (ConnectionController.isExtLogEnabled()) Logger2.debug("   replace=" + need2Replace);

            if (need2Replace != null) { // need to change rootFragment
                // Needs an accessible no-argument constructor; any failure here is caught below
                // and only logged, which leaves the current root untouched.
                Fragment newFragment = fragmentClass.newInstance();
                if (ConnectionController.isExtLogEnabled()) Logger2.debug("   new fragment created: " + newFragment);

                FragmentTransaction transaction = fragmentMgr.beginTransaction();
                if (need2Replace) {
                    if (ConnectionController.isExtLogEnabled()) Logger2.debug("  replace fragment in transaction: " + newFragment);
                    transaction.replace(R.id.fragment_container, newFragment);
                } else {
                    if (ConnectionController.isExtLogEnabled()) Logger2.debug("  add fragment to transaction: " + newFragment);
                    transaction.add(R.id.fragment_container, newFragment);
                }
                // Nothing is added to the back stack, so the previous root is not restored by a
                // later pop.
                transaction.commit();

            } else {
                if (ConnectionController.isExtLogEnabled()) Logger2.debug("  no rootFragment change needed");
            }
        } catch (Exception e) {
            Logger2.err("Error creating new Fragment " + fragmentClass + ": " + e, e);
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // In single-fragment mode this activity shows no content: it removes its fragments, opens
        // the destination activity and finishes.
        if (FragmentMode.isSingleFragmentMode()) {
            Logger2.log("cfg change -> switch to single fragment mode", true);
            removeAllFragments();
            NavMenuBlankActivity.openDestinationActivity(this);
            finish();
        } else {
            setContentView(R.layout.multiple_fragment);
            PersistentStorage storage = UserPersistentStorage.getInstance();
            // Missing storage gives the default class; a null stored class is replaced by the
            // default just below.
            Class<? extends Fragment> fragmentClass = storage == null ? DEF_FRAGMENT_CLASS : storage.getLastFragmentClass();

            Logger2.info("Restoring last fragment: " + storage + " " + fragmentClass);

            if (fragmentClass == null) fragmentClass = DEF_FRAGMENT_CLASS;
            startRootFragment(this, fragmentClass);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (ConnectionController.isExtLogEnabled()) Logger2.debug("onCreateDialog(id=" + id + ") fragments=" + fragments);

        // Fragments are asked in the manager's list order, and the first added ActivityHost that
        // returns a non-null dialog wins.
        for (Fragment iFragment : fragments) {
            if (iFragment != null && (iFragment.isAdded()) && iFragment instanceof ActivityHost) {
                ActivityHost iActivityHost = (ActivityHost) iFragment;
                Dialog dialog = iActivityHost.onCreateDialog(id, args, this);
                if (dialog != null) {
                    if (ConnectionController.isExtLogEnabled()) Logger2.debug("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + dialog);
                    // Only ids handled by a fragment are recorded; dialogs built by the superclass
                    // are not removed in popBackStack.
                    m_managedDialogIds.add(id);
                    return dialog;
                }
            }
        }
        Logger2.warning("requested dialog[id=" + id + "] not created. fragments=" + fragments);
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (ConnectionController.isExtLogEnabled()) Logger2.debug("onPrepareDialog(id=" + id + ") fragments=" + fragments);

        for (Fragment iFragment : fragments) {
            if (iFragment != null && iFragment.isAdded() && iFragment instanceof ActivityHost) {
                ActivityHost iActivityHost = (ActivityHost) iFragment;
                // Stops at the first fragment that reports it handled the dialog; the superclass
                // is called in every case.
                if (iActivityHost.onPrepareDialog(id, dialog, args)) {
                    break;
                }
            }
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void popBackStack() {
        // Every recorded dialog is removed before popping, even when the back stack turns out to
        // be empty.
        removeAllDialogs();
        FragmentManager fragmentMgr = getSupportFragmentManager();
        int backStackEntryCount = fragmentMgr.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            List<Fragment> fragments = fragmentMgr.getFragments();
            // The last fragment in the list is taken before the pop and told about the
            // cancellation afterwards; with an empty list, nothing is notified.
            Fragment backFragment = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
            fragmentMgr.popBackStack();
            if (backFragment instanceof ActivityHost) {
                ((ActivityHost)backFragment).onResultCancel();
            }
        }
        // The keyboard is hidden whether or not anything was popped.
        BaseUIUtil.hideSoftKeyboard(this);
    }
}
