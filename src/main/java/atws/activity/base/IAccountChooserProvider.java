/*
 * Lets a fragment reach whichever host owns the account chooser, its parent fragment or its
 * activity, and derives from connection state how that chooser is shown. The static helpers check
 * the parent fragment first and then the activity. The default methods combine chooser mode and
 * watermark into one visibility decision for the chooser container.
 */
package atws.activity.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.shared.ui.component.AccountChoicerView;

import control.ConnectionController;

import text.StringUtils;

public interface IAccountChooserProvider {

    enum AccountChoicerMode { HIDE, LABEL, DROPDOWN }

    AccountChoicerView getAccountChoicerView();

    void showAccountChooserInGUI(boolean show);

    /**
     * This default yields only HIDE or DROPDOWN; LABEL can come only from an implementation that
     * overrides it.
     */
    default AccountChoicerMode accountChoicerMode() {
        if (!ConnectionController.getInstance().isPrimaryChooserMode()) {
            return AccountChoicerMode.HIDE;
        } else {
            return AccountChoicerMode.DROPDOWN;
        }
    }

    /**
     * The container stays visible even in HIDE mode when a watermark is to be shown.
     */
    default boolean accountChoicerContainerVisible() {
        return accountChoicerMode() != AccountChoicerMode.HIDE || showWaterMark();
    }

    /**
     * True when the connection reports a non-empty mobile server.
     */
    default boolean showWaterMark() {
        return StringUtils.isNotEmpty(ConnectionController.getInstance().getMobileServer());
    }

    /**
     * A parent fragment that implements the interface takes precedence over the activity; if
     * neither implements it, the call does nothing.
     */
    static void showAccountChooser(Fragment fragment, boolean show) {
        IAccountChooserProvider provider = null;
        Fragment parent = fragment.getParentFragment();
        FragmentActivity activity = fragment.getActivity();
        if (parent instanceof IAccountChooserProvider) {
            provider = (IAccountChooserProvider) parent;
        } else if (activity instanceof IAccountChooserProvider) {
            provider = (IAccountChooserProvider) activity;
        }
        if (provider != null) {
            provider.showAccountChooserInGUI(show);
        }
    }

    static AccountChoicerView findAccountChoicerView(Fragment fragment) {
        AccountChoicerView accountChoicerView = null;
        Fragment parentFragment = fragment.getParentFragment();
        if (parentFragment instanceof IAccountChooserProvider) {
            accountChoicerView = ((IAccountChooserProvider) parentFragment).getAccountChoicerView();
        }
        // Unlike showAccountChooser, this also falls back to the activity when the parent fragment
        // is a provider but returns a null view.
        if (accountChoicerView == null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof IAccountChooserProvider) {
                accountChoicerView = ((IAccountChooserProvider) activity).getAccountChoicerView();
            }
        }
        return accountChoicerView;
    }
}
