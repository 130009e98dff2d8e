/*
 * Drives navigation for the debug error list inside a LorvaVia host fragment. On a fresh start it
 * adds the list fragment under tag "errors". On recreation it finds the list and any "alert"
 * fragment by tag and registers itself as their listener again. Tapping an error shows its details
 * through the base controller's showError. Back presses and alert confirmations both return to the
 * list.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.lorvavia.LorvaViaErrorInfo;

import lorvavia.LorvaViaState;

public class LorvaViaErrorsController extends LorvaViaFragmentController
        implements LorvaViaErrorsFragment.LorvaViaErrorsListener {

    public LorvaViaErrorsFragment errorsFragment;
    /**
     * Looked up once, when the class loads, and reused as the title text for every instance.
     */
    public static final String errorsKey = LorvaViaState.getString("DBG_ERROR");
    public LorvaViaAlertFragment alertFragment;

    public LorvaViaErrorsController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int rootHolder) {
        super(savedInstanceState, hostFragment, rootHolder);
        // With no saved state, nothing has been added yet, so the list is created here. Otherwise
        // the fragment manager has already restored the fragments, and adding another one would
        // give two lists.
        if (savedInstanceState == null) {
            errorsFragment = new LorvaViaErrorsFragment();
            fragmentManager().beginTransaction().add(rootHolder, errorsFragment, "errors").commit();
        } else {
            FragmentManager fm = fragmentManager();
            // The tag must match the one used when the fragment was added. A restored instance has
            // no listener, because m_listener is set only through its setter.
            errorsFragment = (LorvaViaErrorsFragment) fm.findFragmentByTag("errors");
            // If alert fragment was added we need to make sure our parent will handle its callback again
            alertFragment = (LorvaViaAlertFragment) fm.findFragmentByTag("alert");
            if (alertFragment != null) {
                alertFragment.setOnLorvaViaAlertFragmentListener(this);
            }
        }
        // Can be null if the restored state held no fragment tagged "errors"; showErrorsFragment
        // later creates one.
        if (errorsFragment != null) {
            errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
        }
    }

    @Override
    public String titleText() {
        return errorsKey;
    }

    @Override
    public void setupSubtitle() {
    }

    @Override
    public void setupCloseButton() {
    }

    @Override
    public BackPressedResult handleBackPressed() {
        BackPressedResult result = super.handleBackPressed();
        if (result.m_handled) {
            return result;
        }
        // If the base controller did not handle back and the list is not currently added, back
        // returns to the list instead of leaving the screen.
        if (errorsFragment == null || !errorsFragment.isAdded()) {
            showErrorsFragment();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return result;
    }

    @Override
    public void onAlertPositive(final int keyId) {
        showErrorsFragment();
    }

    /**
     * Creates the list lazily, so it also works after a restore that found no "errors" fragment.
     * Its listener is wired only at creation; an existing instance keeps the listener set in the
     * constructor.
     */
    public final void showErrorsFragment() {
        if (errorsFragment == null) {
            errorsFragment = new LorvaViaErrorsFragment();
            errorsFragment.setOnLorvaViaErrorsFragmentListener(this);
        }
        showFragment(errorsFragment, "errors");
    }

    @Override
    public void onErrorSelected(LorvaViaErrorInfo LorvaViaErrorInfo) {
        showError(LorvaViaErrorInfo);
    }

    @Override
    public void onAlertNegative(int keyId) {
    }

    @Override
    public LorvaViaState startState() {
        return null;
    }
}
