/*
 * Subscriber for a price-cap preset request that hands the result to a ResultCallback. A failure
 * is logged and shown as a long toast, then passed to onFailure. A message is parsed into a
 * PriceCapPresetResponse and passed to onSuccess.
 */
package atws.shared.activity.orders;

import android.widget.Toast;

import messages.FixMessage;

import app.navigation.NavigationHub;

import subscription.BaseSubscriber;

import utils.Logger2;
import utils.ResultCallback;

public class PriceCapPresetCallback extends BaseSubscriber {
    public ResultCallback callback;

    public PriceCapPresetCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(String error) {
        Logger2.log("PriceCapGetPresetRequest failed: " + error);
        // The toast uses the context from the portfolio intents and appears before the callback
        // runs.
        Toast.makeText(NavigationHub.getPortfolioIntents().getContext(), error, Toast.LENGTH_LONG).show();
        callback.onFailure(error);
    }

    @Override
    public void onMessage(FixMessage message) {
        PriceCapPresetResponse response = PriceCapPresetResponse.fromMessage(message);
        callback.onSuccess(response);
    }
}
