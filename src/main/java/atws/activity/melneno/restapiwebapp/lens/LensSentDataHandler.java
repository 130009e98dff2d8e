/*
 * Intercepts actions a lens page sends, before the generic subscription handling. Actions that
 * handleWebAppAction accepts stop there. "ia-url-open" launches the IA portfolio activity at the
 * URL given in the message data. "manage_ia_model" opens the investment flow for the given model
 * id and then still falls through to the base processing. Any other action goes straight to the
 * base class.
 */
package atws.activity.melneno.restapiwebapp.lens;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.impact.explore.iaportfolio.IAPortfolioActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.ia.IAPortfolioUtils;

import text.StringUtils;

public abstract class LensSentDataHandler extends RestWebAppSubscription {

    public LensSentDataHandler(BaseSubscription.SubscriptionKey key, WebAppParams urlData) {
        super(key, urlData);
    }

    @Override
    public String preProcessCustomSentData(JSONObject json, String usedActionName) throws JSONException {
        // A null return means the message was consumed here and nothing further is produced for
        // it.
        if (handleWebAppAction(usedActionName)) {
            return null;
        }
        // Each missing piece (data object, URL, activity) is logged and returns null, so a
        // malformed message is dropped without reaching the base handler.
        if ("ia-url-open".equals(usedActionName)) {
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData == null) {
                logger().err(".preProcessCustomSentData can't process action ia-url-open. No data found in JSON");
                return null;
            }
            String url = jsonData.optString("url");
            if (StringUtils.isNull(url)) {
                logger().err(".preProcessCustomSentData can't process action ia-url-open. URL was not found");
                return null;
            }
            Activity activity = activity();
            if (activity == null) {
                logger().err(".preProcessCustomSentData can't process action ia-url-open. Activity was not found");
                return null;
            }
            Intent intent = new Intent(activity, IAPortfolioActivity.class);
            // The portfolio activity receives params that hold only the URL taken from the
            // message.
            intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().withUrl(url));
            activity.startActivity(intent);
            return null;
        } else if ("manage_ia_model".equals(usedActionName)) {
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData == null) {
                logger().err(".preProcessCustomSentData can't process action manage_ia_model. No data found in JSON");
                return null;
            }
            String model = jsonData.optString("model");
            if (StringUtils.isNull(model)) {
                logger().err(".preProcessCustomSentData can't process action manage_ia_model. Model id was not found");
                return null;
            }
            // Unlike ia-url-open, this branch does not return, so the same message is also
            // processed by the superclass below.
            IAPortfolioUtils.openInvest(model);
        }

        return super.preProcessCustomSentData(json, usedActionName);
    }
}
