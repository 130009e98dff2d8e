/*
 * Builds the Discover web app page for one container, using the SSO REST type. The subscription
 * gets the container id that DiscoverActivity put into the arguments.
 */
package atws.activity.melneno.restapiwebapp.discover;

import android.os.Bundle;

import app.melneno.discover.DiscoverSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

/**
 * The Discover web app page of one container; the container id comes from the arguments.
 */
public class DiscoverFragment extends RestWebAppFragment<DiscoverSubscription> {

    public static final String CONTAINER_ID = "atws.activity.discover.containerId";

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public DiscoverSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        Bundle args = getArguments();
        // Missing arguments or a missing key both give the empty string, so the subscription never
        // gets a null container id.
        return new DiscoverSubscription(key, initData, args != null ? args.getString(CONTAINER_ID, "") : "");
    }

    @Override
    public String loggerName() {
        return "DiscoverFragment";
    }
}
