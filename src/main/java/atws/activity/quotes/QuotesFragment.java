package atws.activity.quotes;

import android.content.Intent;

import app.resources2.ResourceStrings;

import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * The watchlists screen of the main build: the paged quote lists, shown as the root screen or in
 * QuotesActivity.
 */
public class QuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription2> implements RootContainerActivity.RootFragment {

    @Override
    public QuotesSubscription2 createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new QuotesSubscription2(key, layoutType());
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.WATCHLISTS);
    }

    /** As the root screen it hears the results of the screens it started (a stock chosen in the contract search) from RootContainerActivity. */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String loggerName() {
        return "QuotesFragment";
    }
}
