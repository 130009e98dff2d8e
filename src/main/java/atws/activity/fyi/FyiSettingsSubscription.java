/*
 * The subscription behind the settings screen, which hands its work to a
 * FyiSettingsSubscriptionLogic built in the constructor. Subscribing and unsubscribing start and
 * stop that logic, refreshPanel saves pending changes, and the FYI state is the logic's
 * configuration. No state is retained.
 */
package atws.activity.fyi;

import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiHost;
import atws.shared.fyi.FyiSettingsSubscriptionLogic;

import monitor.SubscriptionMonitor;

public class FyiSettingsSubscription extends ActivitySubscription implements FyiHost {

    public final FyiSettingsSubscriptionLogic logic;

    public FyiSettingsSubscription(BaseSubscription.SubscriptionKey subscrKey) {
        super(subscrKey);
        SubscriptionMonitor.check(this);
        logic = createSettingsLogic(this);
    }

    public static FyiSettingsSubscriptionLogic createSettingsLogic(ActivitySubscription subscription) {
        return new FyiSettingsSubscriptionLogic(subscription);
    }

    @Override
    public boolean retainsState() { return false; }

    @Override
    public void refreshPanel() {
        // Refreshing the panel saves the settings instead of redrawing anything.
        logic.saveChanges();
    }

    @Override
    public FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiState() { return logic.getConfiguration(); }

    @Override
    public boolean allowSubscribe() {
        // Stays false until the shared client is ready.
        return super.allowSubscribe() && BaseClient.getInstance().isReady();
    }

    @Override
    public void onSubscribe() {
        logic.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        logic.unsubscribe();
    }
}
