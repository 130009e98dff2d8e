/*
 * Hosts a single web-app fragment that may show an account selector and routes the activity's
 * callbacks to it. Back presses, layout changes, navigation-menu clicks, new intents and
 * privacy-mode setup each go to the fragment first when one exists, and otherwise fall back to the
 * base activity. Closing goes through finishWebAppActivity, which returns RESULT_OK and finishes
 * because isNavigationRoot is fixed to false here.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import atws.activity.base.BackPressHandler;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.activity.navmenu.NavigationMenuHandler;
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector;

/**
 * Activity to host web apps with the optional account selector.
 */
public abstract class BaseLeafWebActivityAccountSelectorAware<Frag extends BaseContainerForWebAppWithAccountSelector> extends BaseSingleFragmentActivity<Frag> implements NavigationRootHost, BackPressHandler {

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    /**
     * Subclasses cannot change isNavigationRoot, so every call takes the else branch: an empty
     * RESULT_OK intent goes back to the caller and then the activity finishes.
     */
    @Override
    public void finishWebAppActivity() {
        if (isNavigationRoot()) {
            NavigationMenuHandler.handleFullAuthMenu(this, navigationDrawer());
        } else {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public final boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The fragment returns false when it did not consume the press, and only then does the
        // activity finish. With no fragment the press does nothing.
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null && !f.onBackPressed()) {
            finishWebAppActivity();
        }
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        super.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null) {
            f.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null) {
            // There are three outcomes. Null does nothing further here, false falls back to the
            // default menu handling, and true runs the base back press directly, which skips this
            // class's onBackPressed and so does not ask the fragment again.
            Boolean handled = f.onNavMenuClick(v);
            if (handled != null) {
                if (!handled) {
                    super.onNavMenuClick(v);
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null) {
            f.onNewIntent(intent);
        }
    }

    @Override
    public void setupPrivacyMode() {
        BaseContainerForWebAppWithAccountSelector f = fragment();
        if (f != null) {
            setupPrivacyMode(f.isPrivacyModeToggleEnabled());
        } else {
            super.setupPrivacyMode();
        }
    }
}
