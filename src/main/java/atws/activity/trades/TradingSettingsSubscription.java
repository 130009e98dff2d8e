/*
 * Drives the trading settings web page as a web-driven subscription using the PRESETS command
 * type. The preset id and flag set through the setters are read when customDataFiller builds
 * TradeRequestExtras, so they must be set before that call. Incoming messages pass through
 * preProcessReceivedData, which forwards the "P" payload as text and drops HS messages. The BT
 * branch also hands the payload on so a decision maker named by the server can be selected.
 */
package atws.activity.trades;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.DefaultTradeAccountManager;

import text.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import orders.DecisionMakers;

import utils.Logger2;

import melneno.CustomDataFiller;
import melneno.WebDrivenCommand;

public class TradingSettingsSubscription extends WebDrivenSubscription {

    public String presetId;
    public boolean presetFlag;

    public TradingSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public List getNativeActions() {
        // Only the native back action is exposed to the page.
        return Arrays.asList(new String[]{"NATIVE_BACK"});
    }

    @Override
    public void fillDataMessage(JSONObject wrapper, JSONObject request) throws JSONException {
        super.fillDataMessage(wrapper, request);
        // Runs after the base fill so the request version (customData) under "V" is added to
        // whatever the base put in the wrapper.
        wrapper.put("V", customData());
    }

    public void setPresetId(String presetId) {
        this.presetId = presetId;
    }

    /**
     * Acts only when the action is "response" and a data object is present. The new_decision_maker
     * value becomes the selected decision maker when StringUtils.isNotNull accepts it.
     */
    public final void handleDecisionMakerResponse(JSONObject response) {
        JSONObject responseData = response.optJSONObject("data");
        String action = response.optString("action");
        if (responseData != null && StringUtils.equals(action, "response")) {
            String fixDecisionMakerUser = responseData.optString("new_decision_maker");
            if (StringUtils.isNotNull(fixDecisionMakerUser)) {
                DecisionMakers.INSTANCE.select(fixDecisionMakerUser);
            }
        }
    }

    public void setPresetFlag(boolean presetFlag) {
        this.presetFlag = presetFlag;
    }

    // HTML Page
    @Override
    public String getHtmlPage() {
        return "settings.html";
    }

    @Override
    public CustomDataFiller customDataFiller() {
        return new TradeRequestExtras(customData(), presetId, presetFlag);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PRESETS;
    }

    @Override
    public void onActivityAttached(android.app.Activity activity) {
        // Refreshes the default trade account, and only when a manager instance exists, before the
        // base attach logic runs.
        DefaultTradeAccountManager.getInstance().ifPresent(DefaultTradeAccountManager::refresh);
        super.onActivityAttached(activity);
    }

    @Override
    public String preProcessReceivedData(JSONObject data) {
        // A missing "P" object or "T" string throws JSONException, which is logged and yields
        // null, the same result as an HS message. Example: type XX with payload {"a":1} returns
        // the text {"a":1}.
        try {
            JSONObject payload = data.getJSONObject("P");
            final String type = data.getString("T");
            if (Logger2.isDebugEnabled()) {
                Logger2.log(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", data));
            }
            if (Logger2.equals(type, "BT")) {
                handleDecisionMakerResponse(payload);
            } else if (StringUtils.equals(type, "HS")) {
                payload = null;
            }
            return payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            Logger2.err(e.getMessage(), true);
        }

        return null;
    }
}
