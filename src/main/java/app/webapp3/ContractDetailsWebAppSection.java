/*
 * Base subscription linking a web-driven contract-details section to a web view wrapper looked up
 * by key from a WebViewProvider. The provider is the activity in preBind, or the returning section
 * in onResult. onStart detaches: it deactivates, drops the holder and host, and sets needsEnable,
 * so the next attach reactivates once. Received messages are reduced to the JSON text of their "P"
 * object.
 */
package app.webapp3;

import android.app.Activity;

import app.webapp.performance.PerformanceDetailsWebViewWrapper;

import atws.activity.base.BaseActivity;
import atws.activity.base.ActivityHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import org.json.JSONObject;

import utils.Logger2;

public abstract class ContractDetailsWebAppSection extends WebDrivenSubscription {

    public final String webViewKey;
    public String webAppUrl;
    public WebViewProvider webViewHolder;
    /**
     * Set by detachWebView. While true, the next attachWebView calls setActive(true) and clears
     * it.
     */
    public boolean needsEnable;

    public ContractDetailsWebAppSection(final String viewKey) {
        super(BaseSubscription.SubscriptionKey.DEFAULT);
        webViewKey = viewKey;
    }

    public final void bindWebViewWrapper(final PerformanceDetailsWebViewWrapper preWrapper) {
        if( preWrapper != null ) {
            // The wrapper gets this subscription before it becomes the host.
            preWrapper.setSubscription(this);
            setWebDrivenHost(preWrapper);
        }else {
            // A missing wrapper clears the host and only logs a warning.
            setWebDrivenHost(null);
            Logger2.warning(getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    public String getWebAppUrl() {
        return webAppUrl;
    }

    public void setWebAppUrl(String webAppUrl) {
        this.webAppUrl = webAppUrl;
    }

    public void detachWebView(final BaseActivity activity) {
        setActive(false);
        needsEnable = true;
        webViewHolder = null;
        setWebDrivenHost(null);
    }

    public final void attachWebView(final WebViewProvider webViewHolder) {
        this.webViewHolder = webViewHolder;
        bindWebViewWrapper(webViewHolder.webViewWrapper(webViewKey));
        // Reactivation happens only after a detach, so a first attach leaves the active state
        // unchanged.
        if( needsEnable == true ) {
            setActive(true);
            needsEnable = false;
        }
    }

    @Override
    public void onStart(Activity activity) {
        detachWebView((BaseActivity) activity);
    }

    @Override
    public void onCreate(Activity activity) {
        preBind((BaseActivity)activity);
    }

    @Override
    public void onResult(ActivityHost section) {
        if( section instanceof  WebViewProvider) {
            attachWebView((WebViewProvider) section);
            // On a result, the web view is reattached and then the content reloads.
            reload();
        } else {
            Logger2.error(String.format(getClass().getSimpleName() + ".preBind(...): fragment type %s isn't ready for CdSectionWebApp", section));
        }
        super.onResult(section);
    }

    @Override
    public void preBind(BaseActivity activity) {
        if( activity instanceof  WebViewProvider) {
            attachWebView((WebViewProvider) activity);
        } else {
            Logger2.error(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity));
        }
        // The base preBind runs even when the activity is not a provider.
        super.preBind(activity);
    }

    /**
     * @see WebDrivenSubscription#preProcessReceivedData(JSONObject)
     */
    @Override
    public String preProcessReceivedData(final JSONObject msg) {
        // Only "P" is returned, while "T" appears only in the log.
        final JSONObject response = msg.optJSONObject("P");
        if (logger().extLogEnabled()) {
            logger().log(String.format(".preProcessReceivedData(...): type=%s (data=%s)", msg.optString("T"), msg));
        }
        // A missing or empty "P" gives null. For example, {"T":"x","P":{}} yields null.
        if( response != null && response.length() > 0 ) {
            return response.toString();
        }
        return null;
    }
}
