/*
 * Container for REST web-app fragments that changes the account inside the app. On each resume it
 * rebuilds one AccountChooserPanel per toolbar of the host activity and registers the account
 * listener with ConnectionController. showAccountChooserInGUI hides or shows those panels, and
 * onDestroy unregisters the listener and destroys the panels. Toolbar behavior switches to ALPHA
 * when the display rules ignore the safe area.
 */
package atws.impact.lens;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;
import atws.shared.account.oe2.AccountChooserPanel;
import atws.shared.account.oe2.AccountSpinner;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.web.WebAppOption;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

public abstract class ImpactContainerForWebAppWithAccountSelector<ChildFragmentType extends RestWebAppFragment> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {
    private final List<AccountSpinner> m_accountSpinnerHolderList = new ArrayList();

    @Override
    public final boolean changeAccountInApp() {
        return true;
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        // Returns null; account choosing goes through the per-toolbar panels built on resume.
        return null;
    }

    @Override
    public void onDestroy() {
        // changeAccountInApp is final and returns true, so this branch always runs, matching the
        // registration in onResumeGuarded.
        if (changeAccountInApp()) {
            ConnectionController.getInstance().removeAccountListener(accountListener());
        }
        super.onDestroy();
        for (AccountSpinner accountSpinner : m_accountSpinnerHolderList) {
            accountSpinner.destroy();
        }
        m_accountSpinnerHolderList.clear();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Old panels are destroyed before new ones are built, so repeated resumes do not pile up
        // panels on the same toolbars.
        for (AccountSpinner accountSpinner : m_accountSpinnerHolderList) {
            accountSpinner.destroy();
        }
        m_accountSpinnerHolderList.clear();
        BaseActivity baseActivity = getBaseActivity();
        for (TwsToolbar twsToolbar : (List<TwsToolbar>) baseActivity.getTwsToolbars()) {
            // The last argument is true when the account chooser should not respect privacy mode.
            m_accountSpinnerHolderList.add(new AccountChooserPanel(baseActivity, twsToolbar, displayRules(), !accountChooserRespectPrivacyMode()));
        }
        if (changeAccountInApp()) {
            // Removed before being added again, since nothing here unregisters the listener on
            // pause and resume can run several times before destroy.
            ConnectionController.getInstance().removeAccountListener(accountListener());
            ConnectionController.getInstance().addAccountListener(accountListener());
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean z) {
        for (AccountSpinner accountSpinner : m_accountSpinnerHolderList) {
            // z true shows each panel and z false hides it; update() then applies the new hidden
            // state.
            accountSpinner.setHidden(!z);
            accountSpinner.update();
        }
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return WebAppOption.isIgnoreSafeArea(displayRules()) ? BaseFragmentActivity.ToolbarBehavior.ALPHA : super.toolbarBehavior();
    }
}
