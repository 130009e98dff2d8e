/*
 * Provides the web-app fragment for the column chooser, which creates a
 * WebAppColumnsChooserSubscription and configures it from the fragment arguments with the layout
 * id, layout type and section type. When a new intent arrives while the subscription is active,
 * the same setup runs on the new extras and the subscription reloads. The web app is of type
 * IServer, and config menu items appear only when feedback is allowed.
 */
package atws.activity.columnchooser;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;

import webapp.columnchooser.WebAppColumnsChooserSubscription;

import melneno.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment<WebAppColumnsChooserSubscription> implements ConfigMenuHost {

    @Override
    public WebAppColumnsChooserSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        WebAppColumnsChooserSubscription subscription = new WebAppColumnsChooserSubscription(key);
        initializeSubscription(subscription, getArguments());
        return subscription;
    }

    /**
     * A null bundle sets the columns key, layout and section type to null instead of failing.
     */
    private void initializeSubscription(WebAppColumnsChooserSubscription subscription, Bundle args) {
        String layoutId = args != null ? args.getString("atws.layout_id") : null;
        String layoutType = args != null ? args.getString("atws.layout_type") : null;
        String secType = args != null ? args.getString("atws.activity.secType") : null;
        logger().log(String.format(".initializeSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutType), true);
        subscription.setColumnsKeyAndLayout(layoutId, layoutType);
        subscription.setSecType(secType);
    }

    @Override
    public boolean configItemsPresent() {
        return allowFeedback();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String keyString, BaseSubscription.SubscriptionKey tradeAppSubscrKey, int orientation) {
        return new BaseSubscription.SubscriptionKey(keyString, tradeAppSubscrKey);
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserFragment";
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WebAppColumnsChooserSubscription subscription = getSubscription();
        // Only an existing, subscribed subscription is reconfigured; otherwise the new extras are
        // not applied here.
        if (subscription != null && subscription.isSubscribed()) {
            Bundle extras = intent.getExtras();
            initializeSubscription(subscription, extras);
            subscription.reload();
        }
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }
}
