package push;

import app.push2.PushTableModel;

import atws.shared.activity.base.BaseSubscription;

/**
 * The subscription of the push message screen: it keeps the table of the received push messages,
 * which follows the message handler while the screen is subscribed.
 */
public class PushSubscription extends BaseSubscription {
    private final PushTableModel m_tableModel = new PushTableModel();

    public PushSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public PushTableModel getTableModel() {
        return m_tableModel;
    }

    @Override
    public void onSubscribe() {
        // The model registers with the message handler and loads the kept messages.
        m_tableModel.onHide();
    }

    @Override
    public void onUnsubscribe() {
        m_tableModel.onDispose();
    }
}
