/*
 * Hosts a web view fragment in an activity with a custom title bar. The bar's close button ends
 * the web app activity. The fragment gets the launching intent's extras as its arguments, and the
 * trade launchpad is turned off for this screen.
 */
package atws.impact.portfolio.ia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import atws.activity.melneno.restapiwebapp.RestWebAppActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import atws.app.R;

public class OpenIAActivity extends RestWebAppActivity<Gen2WebViewFragment> {

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_ia_portfolio;
    }

    /**
     * Passing the intent extras through as the fragment's arguments lets whatever the caller put
     * in the intent reach the web view fragment unchanged.
     */
    @Override
    public Gen2WebViewFragment createFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * The close button can only be wired after the parent has built the toolbar. Either the
     * toolbar or the button may be missing, and then no handler is attached.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        View toolbar = getTwsToolbar();
        if (toolbar != null) {
            ImageView closeBtn = toolbar.findViewById(R.id.ia_close_button);

            if (closeBtn != null) {
                closeBtn.setOnClickListener(view -> finishWebAppActivity());
            }
        }
    }
}
