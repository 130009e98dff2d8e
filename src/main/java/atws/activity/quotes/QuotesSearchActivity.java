/*
 * Non-root activity hosting a QuotesSearchFragment, with a back-style title bar and no search
 * handler, tooltips or options menu.
 */
package atws.activity.quotes;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import atws.app.R;

public class QuotesSearchActivity extends QuotesActivity {
    @Override
    public BaseRegularQuotesFragment createFragment() {
        // The intent extras become the fragment arguments, which the subscription later reads
        // through restoreFromBundle.
        final QuotesSearchFragment q = new QuotesSearchFragment();
        q.setArguments(getIntent().getExtras());
        return q;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        final View headerView = findViewById(R.id.header_label);
        if (headerView != null) {
            // Clears the header label's background once the base creation has set up the layout.
            headerView.setBackgroundDrawable(null);
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        // The navigation button acts as Back, matching isNavigationRoot() returning false.
        onBackPressed();
    }
}
