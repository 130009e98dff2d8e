/*
 * Hosts a web app inside a section view. The constructor inflates the web layout, attaches it when
 * the section view is a ViewGroup, finds the loading views, and makes a Gen2BaseWebAppProcessor
 * with this wrapper as its host. It reuses the layout's web view or creates one, then shows
 * loading. The handshake goes out once per loaded page, and only after both a subscription with a
 * data filler and a ready page are present. setSubscription and onWebappReady both try it, so
 * whichever comes second sends it. loadWebViewData, renewWebView and setSubscription reset this
 * state. After release the wrapper only drops messages.
 */
package app.webapp.performance;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import atws.activity.contractdetails2.BaseCdSectionWrapper;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import atws.app.R;
import atws.shared.ui.component.GuardedWebView;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.CustomDataFiller;
import melneno.WebAppType;
import melneno.WebAppUrlHolder;

import utils.Logger2;

/**
 * A web app shown inside a section of a screen (the contract details sections) rather than in a
 * fragment of its own: the web layout is inflated into the section's view, a web app processor sets
 * up its web view, and the subscription bound with setSubscription drives it. The section listening
 * (setListener) hears the height the web app asks for.
 */
public class PerformanceDetailsWebViewWrapper implements WebDrivenHost {

    private final Activity m_activity;
    private final WebAppType m_webAppType;
    private final ViewGroup m_parent;
    private final View m_contentView;
    private final View m_loadingSign;
    private final TextView m_loadingText;
    private final ProgressBar m_loadingProgressBar;
    private Gen2BaseWebAppProcessor m_processor;
    private WebView m_webView;
    /**
     * Written by setSubscription and release; readers copy it into a local first so one call sees
     * a single value.
     */
    private volatile WebDrivenSubscription m_subscription;
    private BaseCdSectionWrapper m_listener;
    /**
     * Together with m_handshakeSent this gates sendHandshakeIfNeeded; both go back to false
     * whenever a new page or web view starts.
     */
    private boolean m_pageLoaded;
    private boolean m_handshakeSent;

    public PerformanceDetailsWebViewWrapper(View sectionView, Activity activity, WebAppType webAppType, int webLayoutId) {
        m_activity = activity;
        m_webAppType = webAppType;
        // When the section view is not a ViewGroup the layout is still inflated but stays
        // detached, and release has nothing to remove.
        m_parent = sectionView instanceof ViewGroup ? (ViewGroup) sectionView : null;
        m_contentView = LayoutInflater.from(activity).inflate(webLayoutId, m_parent, false);
        if (m_parent != null) {
            m_parent.addView(m_contentView);
        }
        m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
        View text = m_contentView.findViewById(R.id.loading_text);
        // A missing or differently typed view gives null here, so loadingText() and
        // loadingProgressBar() can return null.
        m_loadingText = text instanceof TextView ? (TextView) text : null;
        View bar = m_contentView.findViewById(R.id.loadingProgressBar);
        m_loadingProgressBar = bar instanceof ProgressBar ? (ProgressBar) bar : null;
        m_processor = new Gen2BaseWebAppProcessor(this);
        View existing = m_contentView.findViewById(R.id.tws_web_view);
        // A layout without a WebView under tws_web_view gets a new GuardedWebView from
        // createWebView.
        m_webView = existing instanceof WebView ? (WebView) existing : createWebView();
        m_processor.setupWebView(m_webView);
        m_processor.showLoading();
    }

    private WebView createWebView() {
        WebView webView = new GuardedWebView(m_activity);
        // The new view goes into web_app_container when that is a ViewGroup, else into the content
        // view itself; if neither is a ViewGroup it is returned unattached.
        View holder = m_contentView.findViewById(R.id.web_app_container);
        ViewGroup parent = holder instanceof ViewGroup ? (ViewGroup) holder
            : m_contentView instanceof ViewGroup ? (ViewGroup) m_contentView : null;
        if (parent != null) {
            parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return webView;
    }

    /** The subscription that drives the web app; null unbinds it. */
    public void setSubscription(WebDrivenSubscription subscription) {
        m_subscription = subscription;
        // Resetting the flag lets the new subscription get its own handshake: it goes at once if
        // the page is already loaded, otherwise from onWebappReady.
        m_handshakeSent = false;
        sendHandshakeIfNeeded();
    }

    public void setListener(BaseCdSectionWrapper listener) {
        m_listener = listener;
    }

    /** The web view goes and the web layout leaves the section; the wrapper is not used again. */
    public void release() {
        m_subscription = null;
        m_listener = null;
        // The processor goes before the web view. With it null, sendToWebApp,
        // sendHttpResponseToWebApp and loadWebViewData do nothing, and renewWebView returns the
        // (null) web view.
        if (m_processor != null) {
            m_processor.destroy();
            m_processor = null;
        }
        if (m_webView != null) {
            m_webView.destroy();
            m_webView = null;
        }
        if (m_parent != null) {
            m_parent.removeView(m_contentView);
        }
        m_pageLoaded = false;
    }

    // ------------------------------------------------------------------ WebDrivenHost

    @Override
    public WebDrivenSubscription subscription() {
        return m_subscription;
    }

    @Override
    public Activity activity() {
        return m_activity;
    }

    @Override
    public Resources getResources() {
        return m_activity.getResources();
    }

    @Override
    public void sendHandshakeIfNeeded() {
        WebDrivenSubscription subscription = m_subscription;
        CustomDataFiller filler = subscription != null ? subscription.getCustomDataFiller() : null;
        // Example: a subscription set before the page loads finds m_pageLoaded false and returns;
        // onWebappReady with status 200 then sends the handshake.
        if (m_handshakeSent || filler == null || !m_pageLoaded) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            filler.fill(data);
            // The message is {"action":"handshake","data":{...}}, with data filled by the
            // subscription's filler. The flag is set only after this line, so after a
            // JSONException a later call tries again.
            sendToWebApp(new JSONObject().put("action", "handshake").put("data", data).toString());
            m_handshakeSent = true;
        } catch (JSONException e) {
            Logger2.err("PerformanceDetailsWebViewWrapper.sendHandshakeIfNeeded", e);
        }
    }

    /** The page is ready: the section hears the height the web app gave its web view. */
    @Override
    public void onWebappReady(String link, Integer statusCode) {
        // A null status counts as loaded. Any other code than 200, such as 404, marks the page not
        // loaded, and no handshake is sent for it.
        m_pageLoaded = statusCode == null || statusCode == 200;
        sendHandshakeIfNeeded();
        BaseCdSectionWrapper listener = m_listener;
        WebView webView = m_webView;
        // The height reported is the web view's layout height. For one made by createWebView that
        // is WRAP_CONTENT (-2) unless it has been changed.
        if (listener != null && webView != null && webView.getLayoutParams() != null) {
            listener.onHeightChanged(webView.getLayoutParams().height);
        }
    }

    @Override
    public boolean supportsWebappHeightInstruction() {
        return true;
    }

    @Override
    public void sendToWebApp(String jsonMessage) {
        if (m_processor != null) {
            m_processor.sendToWebApp(jsonMessage);
        }
    }

    @Override
    public void sendHttpResponseToWebApp(String response) {
        if (m_processor != null) {
            m_processor.sendHttpResponse(response);
        }
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        return false;
    }

    /**
     * With no processor the current web view is returned as is. Otherwise the old view is removed
     * and destroyed only when it sits in a ViewGroup.
     */
    @Override
    public WebView renewWebView() {
        if (m_processor == null) {
            return m_webView;
        }
        WebView old = m_webView;
        if (old != null && old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
            old.destroy();
        }
        // The processor is reset before it sets up the replacement. The page flags are cleared so
        // the next load sends a fresh handshake.
        m_processor.reset();
        m_webView = createWebView();
        m_processor.setupWebView(m_webView);
        m_pageLoaded = false;
        m_handshakeSent = false;
        return m_webView;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_loadingProgressBar;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public Gen2BaseWebAppProcessor webAppProcessor() {
        return m_processor;
    }

    @Override
    public boolean pageLoaded() {
        return m_pageLoaded;
    }

    @Override
    public WebAppType webappType() {
        return m_webAppType;
    }

    @Override
    public void loadWebViewData(WebAppUrlHolder urlHolder) {
        if (m_processor != null) {
            // Clearing the flags first makes the handshake wait for this load's onWebappReady
            // rather than go to the previous page.
            m_pageLoaded = false;
            m_handshakeSent = false;
            m_processor.loadWebViewDataOnUi(urlHolder);
        }
    }
}
