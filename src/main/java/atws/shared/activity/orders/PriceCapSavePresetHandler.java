package atws.shared.activity.orders;

import messages.FixMessage;

import subscription.BaseSubscriber;

import utils.Logger2;

/**
 * The reply to a PriceCapSavePresetRequest: the backend stored the price cap preset (logged); a failure is logged by
 * BaseSubscriber.
 */
public class PriceCapSavePresetHandler extends BaseSubscriber {

    @Override
    public void onMessage(FixMessage message) {
        Logger2.log("PriceCapSavePresetRequest done");
    }
}
