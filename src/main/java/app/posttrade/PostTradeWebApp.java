/*
 * Subscribes to the post-trade REST web app and drops the subscription when the connection is
 * lost. createUrlLogic builds an inner PostTradeUrlLogic from the raw init data. As an inner
 * class, that logic ties itself to this subscription, uses the POST_TRADE web-app type and reports
 * the contract id taken from the params.
 */
package app.posttrade;

import atws.activity.melneno.restapiwebapp.RestWebAppInitLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppType;

/**
 * Subscription for post-trade functionality.
 *
 */
public class PostTradeWebApp extends RestWebAppSubscription {

    public PostTradeWebApp(BaseSubscription.SubscriptionKey key, WebAppParams rawInitData) {
        super(key, rawInitData);
    }

    @Override public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override public RestWebAppUrlLogic createUrlLogic() {
        return new PostTradeUrlLogic(getRawInitData());
    }

    public class PostTradeUrlLogic extends RestWebAppInitLogic {

        public PostTradeUrlLogic(WebAppParams rawInitData) {
            super(PostTradeWebApp.this, RestWebAppType.POST_TRADE, rawInitData);
        }

        @Override public Integer conid() {
            // With no params it returns null instead of failing; otherwise the params' numeric
            // value serves as the contract id.
            return webAppParams != null ? webAppParams.numericValue() : null;
        }
    }
}
