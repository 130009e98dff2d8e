/*
 * Retained fragment that hosts the portfolio page of the REST single-sign-on web app. A refresh
 * request arriving as an activity result is sent to the page at once when the page is visible and
 * loaded. When the page is hidden, the request is recorded in the subscription and sent on the
 * next resume once the page has loaded.
 */
package atws.activity.portfolio;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.RequestCodes;
import atws.shared.web.WebAppParams;

import org.json.JSONException;

import melneno.WebAppType;

public class PortfolioWebFragment extends RestWebAppFragment<PortfolioWebSubscription> {

    @Override
    public PortfolioWebSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        return new PortfolioWebSubscription(key, params == null ? new WebAppParams() : params);
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public String loggerName() {
        return "PortfolioWebFragment";
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.REFRESH_REQUEST) {
            // refresh the web app now if it is visible, otherwise on the next resume
            if (isVisible()) {
                // A visible page that has not loaded yet gets no refresh, and none is recorded for
                // later.
                if (pageLoaded()) {
                    sendToWebApp("{\"action\":\"refresh\"}");
                }
            } else {
                getOrCreateSubscription().requestRefresh();
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    /**
     * Unsubscribes the current subscription; if there is none, it only logs an error.
     */
    public void onReset() {
        PortfolioWebSubscription subscription = (PortfolioWebSubscription) getSubscription();
        if (subscription != null) {
            subscription.setSubscribed(false);
        } else {
            logger().err(".onReset can't unsubscribe. Subscription is missed");
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The refresh flag is consumed only when the page has loaded, so a request stays pending
        // across resumes until then.
        if (pageLoaded() && getSubscription().consumeRefreshRequest()) {
            sendToWebApp("{\"action\":\"refresh\"}");
        }
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }
}
