/*
 * Completion callback for the configuration save started in saveFyiConfig. Both an error, which is
 * logged first, and a completion release the logic's saveSubscription through finish.
 */
package atws.shared.fyi;

import callbacks.DisclaimerCallback;

import utils.Logger2;

public class SaveCallback implements DisclaimerCallback {

    public final FyiSettingsSubscriptionLogic settingsLogic;

    public SaveCallback(FyiSettingsSubscriptionLogic settingsLogic) {
        this.settingsLogic = settingsLogic;
    }

    @Override
    public void onError(String errorMsg) {
        Logger2.err(errorMsg);
        finish();
    }

    @Override
    public void onComplete(int code) {
        finish();
    }

    /**
     * The only place where a data save releases saveSubscription.
     */
    public final void finish() {
        settingsLogic.releaseSubscription(settingsLogic.saveSubscription);
    }

}
