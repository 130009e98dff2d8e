/*
 * Shows the post-trade section as a plain REST web app in the section layout, backed by a
 * PostTradeWebApp subscription. createBundle builds the fragment arguments for a contract: the
 * conid and the string form of the ConidExchange go into WebAppParams.
 */
package atws.activity.melneno.restapiwebapp.posttrade;

import android.os.Bundle;

import app.posttrade.PostTradeWebApp;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.contracts.ConidExchange;

import melneno.WebAppType;

/**
 * Post-Trade section web page
 */
public class PostTradeWebAppFragment extends RestWebAppFragment<PostTradeWebApp> {

    @Override
    public String loggerName() {
        return "PostTradeWebAppFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public PostTradeWebApp newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new PostTradeWebApp(key, params);
    }

    /**
     * The caller must pass a non-null ConidExchange, because both its conid and its toString are
     * read.
     */
    public static Bundle createBundle(ConidExchange conidExchange) {
        Bundle bundle = new Bundle();
        WebAppParams params = new WebAppParams();
        params.conid(conidExchange.conid());
        params.conidExchange(conidExchange.toString());
        // This is the same url-data key that the other web app activities use for their
        // WebAppParams extras.
        bundle.putParcelable("atws.activity.webapp.url.data", params);
        return bundle;
    }
}
