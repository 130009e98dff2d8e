package atws.activity.futuredelivery;

import atws.activity.melneno.WebDrivenFragmentActivity;

/**
 * Hosts the delivery intent page. The intent extras (the contract under
 * atws.activity.conidExchange, or a URI query) become the fragment's arguments; a new intent for a
 * running screen reaches the fragment through onNewIntent.
 */
public class DeliveryIntentActivity extends WebDrivenFragmentActivity<DeliveryIntentFragment> {

    @Override
    public DeliveryIntentFragment createFragment() {
        return DeliveryIntentFragment.createFragmentInstance(getIntent().getExtras());
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }
}
