/*
 * Web-driven fragment for the IServer account support web app, keyed by a contract id/exchange
 * string held in a DeliveryIntentSubscription. The value comes from the conidExchange argument or,
 * failing that, from a URI query starting with "conid". onNewIntent replaces the arguments, sets
 * the new value and reloads. A snackbar helper is attached to the web view, and back press closes
 * the fragment once the web app has loaded.
 */
package atws.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import text.StringUtils;

import org.json.JSONException;

import utils.Logger2;
import utils.SnackbarHelper;

import atws.activity.futuredelivery.DeliveryIntentSubscription;

import melneno.WebAppType;

public class DeliveryIntentFragment extends WebDrivenFragment<DeliveryIntentSubscription> {

    private final static String CONID_TAG = "conid";

    @Override
    public DeliveryIntentSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        DeliveryIntentSubscription deliveryIntentSubscription = new DeliveryIntentSubscription(subscriptionKey);

        // Arguments must be set before the subscription is created, for example through
        // createFragmentInstance.
        String conidExch = getArguments().getString("atws.activity.conidExchange");
        if (StringUtils.isNull(conidExch)) {
            String query = getArguments().getString("atws.uri.query");
            if (query != null && query.startsWith(CONID_TAG)) {
                // Keeps the text after the first '=': "conid=123" gives "123". Without an '=',
                // indexOf returns -1 and the whole query is kept. If neither source applies,
                // conidExch is passed on as it is.
                conidExch = query.substring(query.indexOf('=') + 1);
            }
        }
        deliveryIntentSubscription.setConidExchange(conidExch);
        return deliveryIntentSubscription;
    }

    public static DeliveryIntentFragment createFragmentInstance(Bundle args) {
        DeliveryIntentFragment fragment = new DeliveryIntentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return DeliveryIntentFragment.class.getSimpleName();
    }

    @Override
    public void onNewIntent(Intent intent) {
        setArguments(intent.getExtras());
        DeliveryIntentSubscription deliveryIntentSubscription = subscription();
        if (deliveryIntentSubscription != null) {
            // Only the conidExchange extra is read here; the URI query fallback from
            // createSubscription is not applied to new intents.
            deliveryIntentSubscription.setConidExchange(getArguments().getString("atws.activity.conidExchange"));
            deliveryIntentSubscription.reload();
        } else {
            Logger2.err(loggerName() + ".onNewIntent can't process onNewIntent event properly. Subscription was not found");
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The helper is attached to the tws_web_view found in the content view, so it runs after
        // the base view setup.
        new SnackbarHelper().attach(this, contentView().findViewById(R.id.tws_web_view));
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.CLOSE;
    }
}
