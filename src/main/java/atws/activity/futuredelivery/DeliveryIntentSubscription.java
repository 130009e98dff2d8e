package atws.activity.futuredelivery;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import text.StringUtils;

/**
 * Web-driven subscription of the delivery intent page. The page is opened for one futures
 * contract, passed to it as the conid query parameter; without a contract the page lists all.
 */
public class DeliveryIntentSubscription extends WebDrivenSubscription {

    private String m_conidExchange;

    public DeliveryIntentSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setConidExchange(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    public String conidExchange() {
        return m_conidExchange;
    }

    @Override
    public String getHtmlPage() {
        String page = "delivery_intent.html";
        return StringUtils.isEmpty(m_conidExchange) ? page : page + "?conid=" + m_conidExchange;
    }

    /**
     * Loads the page again for the current contract: the old page state is dropped and, while
     * subscribed, the page is requested anew.
     */
    public void reload() {
        boolean subscribed = isSubscribed();
        stopSubscription(true);
        if (subscribed) {
            setSubscribed(true);
            onSubscribe();
        }
    }
}
