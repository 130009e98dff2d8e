/*
 * Configures the fundamentals page as an SSO REST web app backed by a widget subscription. Global
 * search is disabled, and back press steps through the page history. Its history handler stops at
 * the widget's own page, so a back press there is not consumed by the web view.
 */
package atws.activity.melneno.restapiwebapp.fundamentals;

import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import atws.activity.base.BackPressAction;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.webapp2.WidgetSubscription;

import text.StringUtils;

import melneno.WebAppType;

public class FundamentalsWebAppFragment extends RestWebAppFragment<WidgetSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.HISTORY_BACK;
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "FundamentalsWebAppFragment";
    }

    @Override
    public WidgetSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        return new WidgetSubscription(key, initData);
    }

    @Override
    public boolean allowGlobalSearch() {
        return false;
    }

    @Override
    public boolean historyGoBackImpl(WebView webView) {
        // Returns true only when it navigated back itself; false tells the caller the back press
        // was not handled here. Example: if the current entry's original URL equals the widget id,
        // no goBack happens and false is returned.
        if (webView.canGoBack()) {
            WebHistoryItem item = webView.copyBackForwardList().getCurrentItem();
            String url = item.getOriginalUrl();
            if ( StringUtils.areEqual(subscription().getWidgetId(), url )) {
                return false;
            } else {
                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
