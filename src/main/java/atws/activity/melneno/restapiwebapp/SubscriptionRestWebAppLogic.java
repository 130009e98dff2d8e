package atws.activity.melneno.restapiwebapp;

import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppType;

/**
 * Web app URL logic owned by a web-driven subscription: the subscription is the callback that
 * shows errors and loads the composed URL.
 */
public class SubscriptionRestWebAppLogic extends RestWebAppInitLogic {

    public final WebDrivenSubscription subscription;

    public SubscriptionRestWebAppLogic(WebDrivenSubscription subscription, RestWebAppType webAppType, WebAppParams webAppParams) {
        super(subscription, webAppType, webAppParams);
        this.subscription = subscription;
    }

    /** The page may show its own tabs. */
    public boolean isTabsEnabled() {
        return true;
    }

    /** The page may be opened in the browser. */
    public boolean isBrowserEnabled() {
        return true;
    }
}
