/*
 * Hosts a single ChainSettingsFragment and passes the intent extras to it as arguments. Both the
 * Back button and the toolbar navigation icon go through the fragment's saveAndExit instead of the
 * default Back handling.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;

import app.resources2.ResourceStrings;

public class ChainSettingsActivity extends BaseSingleFragmentActivity {
    public static final int REQUEST_CHAIN_SETTINGS = 666;

    @Override
    public ChainSettingsFragment createFragment() {
        ChainSettingsFragment f = new ChainSettingsFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * super.onBackPressed is not called, so leaving this screen depends entirely on saveAndExit.
     */
    @Override
    public void onBackPressed() {
        ((ChainSettingsFragment)fragment()).saveAndExit();
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);
        // Unlike activities that check for a null toolbar, this code assumes getTwsToolbar returns
        // one.
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(ResourceStrings.getString(R.string.SETTINGS));
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
