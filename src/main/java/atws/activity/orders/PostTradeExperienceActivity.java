/*
 * Hosts the post-trade screen in a PostTradeExperienceFragment built from the intent extras, and
 * createIntent builds an intent carrying a given bundle to start it. The subscription comes from
 * the fragment. Activity results first go to the exit strategy result handler and then to the base
 * class.
 */
package atws.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.OrderActionsHelper;
import atws.shared.activity.base.BaseSubscription;

public class PostTradeExperienceActivity extends BasePostTradeExperienceActivity<PostTradeExperienceFragment> {
    @Override
    public PostTradeExperienceFragment createFragment() {
        PostTradeExperienceFragment poFragment = new PostTradeExperienceFragment();
        poFragment.setArguments(getIntent().getExtras());
        return poFragment;
    }

    public static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, PostTradeExperienceActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public BaseSubscription getSubscription() {
        return fragment().getOrCreateSubscription();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        OrderActionsHelper.onExitStrategyResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }
}
