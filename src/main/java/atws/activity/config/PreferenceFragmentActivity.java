/*
 * Base activity for a single preference fragment whose toolbar depends on openInRoot(). As a
 * navigation root it shows the root drawable and uses the parent's menu handling; otherwise it
 * shows a back arrow that acts like the back key.
 */
package atws.activity.config;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.base.NavigationRootHost;
import atws.shared.ui.TwsToolbar;

public abstract class PreferenceFragmentActivity<U extends ActivityHost> extends BaseSingleFragmentActivity<U> implements NavigationRootHost {

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The icon comes from the same openInRoot() value that onNavMenuClick checks, so the icon
        // and the behaviour always match.
        getTwsToolbar().setNavigationType(isNavigationRoot() ? TwsToolbar.getRootNavDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onNavMenuClick(View view) {
        if (openInRoot()) {
            super.onNavMenuClick(view);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
