/*
 * A single-fragment activity for FYI notifications that passes events on to its
 * BaseNotificationFragment. The extras of a new intent reach the fragment as an FYI update. An
 * incorrect startup is handled by the fragment, or by its static helper when there is no fragment.
 * FYI changes refresh the toolbar navigation, theming and wide screen are on, and the header FYI
 * button is hidden.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * Activity with FYI notifications
 */
public abstract class BaseNotificationActivity<T extends BaseNotificationFragment> extends BaseSingleFragmentActivity<T> {

    @Override public abstract T createFragment();

    @Override
    public void dismissPageConfigurationDialog() {}

    @Override
    public void finishedOnIncorrectStartup() {
        if (fragment() != null) {
            fragment().finishedOnIncorrectStartup();
        } else {
            BaseNotificationFragment.finishedOnIncorrectStartup(this);
        }
    }

    @Override
    public void onFyisUpdated() {
        BaseActivity.updateToolbarNavigationView(this);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        if (fragment() != null) {
            Bundle fyi = intent.getExtras();
            fragment().fyiUpdateArrived(fyi);
        }
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
