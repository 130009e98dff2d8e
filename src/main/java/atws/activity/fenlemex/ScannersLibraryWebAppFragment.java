/*
 * A web-driven fragment whose subscription loads the scanners library page; the fragment builds
 * that subscription from the key it is given, and the subscription names the page to load.
 */
package atws.activity.fenlemex;

import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

/**
 * The scanners library web app, the web form of the market scanners screen.
 */
public class ScannersLibraryWebAppFragment extends WebDrivenFragment<ScannersLibraryWebAppFragment.ScannersSubscription> {

    /**
     * The extra params are not used, so the subscription depends only on the key.
     */
    @Override
    public ScannersSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return new ScannersSubscription(subscriptionKey);
    }

    @Override
    public String loggerName() {
        return "ScannersLibraryWebAppFragment";
    }

    public static class ScannersSubscription extends WebDrivenSubscription {
        public ScannersSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public String getHtmlPage() {
            return "scanners_library.html";
        }
    }
}
