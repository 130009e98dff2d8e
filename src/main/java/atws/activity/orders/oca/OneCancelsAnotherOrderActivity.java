/*
 * Single-fragment screen for one-cancels-another orders. It forwards the launching intent's extras
 * to its fragment as arguments. It sets the toolbar title, and offers one config-menu action that
 * opens the OCA FAQ topic. The navigation button acts as back.
 */
package atws.activity.orders.oca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.FaqUtils;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

public final class OneCancelsAnotherOrderActivity extends BaseSingleFragmentActivity<OneCancelsAnotherOrderFragment> {
    @Override
    public OneCancelsAnotherOrderFragment createFragment() {
        OneCancelsAnotherOrderFragment fragment = new OneCancelsAnotherOrderFragment();
        Intent intent = getIntent();
        // A missing intent gives the fragment null arguments.
        fragment.setArguments(intent != null ? intent.getExtras() : null);
        return fragment;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }


    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> result = new ArrayList<>();
        // The single action entry runs a lambda that opens the FAQ topic, using the OCA title
        // string as the page title.
        result.add(new PageConfigContext(R.string.ABOUT_OCA, PageConfigContext.PageConfigType.ACTION, () -> FaqUtils.openFaq("oca_mobile", ResourceStrings.getString(R.string.ONE_CANCELS_ANOTHER)), null, "AboutOCA", R.drawable.ic_help_cropped));
        return result;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar twsToolbar = getTwsToolbar();
        // The title is set only when the toolbar exists.
        if (twsToolbar != null) {
            twsToolbar.setTitleText(ResourceStrings.getString(R.string.ONE_CANCELS_ANOTHER));
        }
    }

    @Override
    public void onNavMenuClick(View view) {
        // The navigation button acts as the back button.
        super.onBackPressed();
    }
}
