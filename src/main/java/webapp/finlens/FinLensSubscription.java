/*
 * Web app subscription for FinLens. When the web app was started from contract details and a
 * notification names the same contract the activity was opened for, it closes the hosting
 * activity. Every other notification goes to the account impact handling in the superclass. It
 * also supplies FinLensUrlLogic for building URLs.
 */
package webapp.finlens;

import android.app.Activity;

import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppOption;
import atws.shared.web.OpenedFromCdOption;
import atws.shared.web.WebAppParams;

import app.impact4.AccountImpactSubscription;

import text.StringUtils;

import account.Account;

import org.json.JSONObject;

public class FinLensSubscription extends AccountImpactSubscription {

    public FinLensSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params, Account account) {
        super(key, params, account);
    }

    @Override
    public void onNotification(JSONObject notification) {
        if (notification != null) {
            String conidEx = notification.optString("conidEx");
            WebAppParams rawInitData = getRawInitData();
            if (rawInitData != null && WebAppOption.containsFlag(OpenedFromCdOption.openedFromCd, rawInitData.getFlags())) {
                // close the web app when the response is for the contract it was opened from
                Activity activity = activity();
                // The conidEx is compared with the conid-exchange extra of the activity's intent.
                // Finishing returns early, so the superclass never sees that notification.
                if (activity != null && StringUtils.equals(conidEx, activity.getIntent().getStringExtra("atws.activity.conidExchange"))) {
                    activity.finish();
                    return;
                }
            }
        }

        super.onNotification(notification);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new FinLensUrlLogic(this, getInitData());
    }

    @Override
    public String loggerName() {
        return "FinLensWebAppSubscription";
    }
}
