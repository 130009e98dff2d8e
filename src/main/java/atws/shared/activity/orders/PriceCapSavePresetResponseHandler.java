/*
 * Handles replies to the price-cap preset save request by reading the JSON payload field and
 * reporting the result in a toast. A "set_preset" action shows the server's disclaimer as a long
 * toast, or a short saved message when there is none. An empty action logs a server error and
 * shows a long toast, and any other action is only logged. Unparsable JSON shows a short failure
 * toast. On failure, the payload is logged and shown as a long toast.
 */
package atws.shared.activity.orders;

import android.widget.Toast;

import app.navigation.NavigationHub;
import app.tagging.FieldTags;

import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import org.json.JSONException;
import org.json.JSONObject;

import messages.FixMessage;

import resources.StringIds;

import subscription.BaseSubscriber;

import text.StringUtils;

import utils.Logger2;

public class PriceCapSavePresetResponseHandler extends BaseSubscriber {

    public static void showToast(final String message, final int duration) {
        // Toast creation is handed to runOnUiThreadOrPlatform rather than run directly in the
        // caller, and uses the portfolio intents' context.
        BaseUIUtil.runOnUiThreadOrPlatform(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NavigationHub.getPortfolioIntents().getContext(), message, duration).show();
            }
        });
    }

    @Override
    public void onFailure(String payload) {
        Logger2.error(payload);
        showToast(payload, Toast.LENGTH_LONG);
    }

    @Override
    public void onMessage(FixMessage fixMessage) {
        String message = FieldTags.JSON_PAYLOAD.extractValue(fixMessage.getFields());
        try {
            JSONObject result = new JSONObject(message);
            // optString returns an empty string for a missing key, which the no-action branch
            // tests for.
            String action = result.optString("action");
            if (StringUtils.equalsStrings(action, "set_preset")) {
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    String disclaimer = data.optString("disclaimer");
                    // A non-empty disclaimer is shown long; without one, the short toast uses the
                    // saved message instead.
                    int duration = StringUtils.isNotEmpty(disclaimer) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    if (duration == Toast.LENGTH_SHORT){
                        disclaimer = ResourceStrings.getString(StringIds.preset_saved);
                    }
                    showToast(disclaimer, duration);
                } else {
                    showToast(ResourceStrings.getString(StringIds.preset_saved), Toast.LENGTH_SHORT);
                }
            } else if (action.length() == 0) {
                // getJSONObject and getString throw for missing keys, which ends in the catch
                // block and its short failure toast.
                JSONObject data = result.getJSONObject("data");
                String disclaimer = null;
                if (data != null) {
                    disclaimer = data.getString("disclaimer");
                }
                Logger2.error("PriceCapSavePresetCommand: Server could not process JSON string");
                if (!StringUtils.isEmpty(disclaimer)) {
                    disclaimer = ResourceStrings.getString(StringIds.preset_save_failed);
                }
                showToast(disclaimer, Toast.LENGTH_LONG);
            } else {
                Logger2.error("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
            }
        } catch (JSONException e) {
            Logger2.errorWithCause("Error processing MidPrice save preset response json: " + e.getMessage(), e);
            showToast(ResourceStrings.getString(StringIds.preset_save_failed), Toast.LENGTH_SHORT);
        }
    }
}
