/*
 * Shows a contract-details section whose content is a web app, built lazily inside a
 * PerformanceDetailsWebViewWrapper. initViews hides the content view, and showSection builds the
 * wrapper through showWebView before making the content visible. The wrapper lives in the webView
 * field. Every WebDrivenHost method passes through to it, and each does nothing or returns null or
 * false while the field is empty. destroy releases the wrapper and clears the field, so a later
 * showWebView would build a fresh one.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.melneno.WebDrivenHost;
import atws.app.R;

import app.resources2.ResourceStrings;

import app.contracts.SymbolInfo;

import utils.Logger2;

import app.webapp.performance.PerformanceDetailsWebViewWrapper;

import melneno.WebAppType;

public abstract class BaseWebViewCdSection extends BaseCdSectionWrapper implements WebDrivenHost {

    /**
     * Null until showWebView succeeds and again after destroy; the host methods below check it
     * before every call.
     */
    public PerformanceDetailsWebViewWrapper webView;

    /**
     * Resolves the title from a string resource before handing it to the base section.
     */
    public BaseWebViewCdSection(String id, ViewGroup container, ContractDetailsHost info, SymbolInfo symbol, int layoutResourceId, int titleResourceId) {
        super(id, container, info, symbol, layoutResourceId, ResourceStrings.getString(titleResourceId), true);
    }
    
    public BaseWebViewCdSection(String id, ViewGroup container, ContractDetailsHost info, SymbolInfo symbol, int layoutResourceId, String title) {
        super(id, container, info, symbol, layoutResourceId, title, true);
    }

    /**
     * Builds the wrapper at most once. If the host has no activity yet, it only logs, so webView
     * stays null and a later call can try again.
     */
    public void showWebView() {
        if (webView == null) {
            Activity activity = getHost().activity();
            if (activity != null) {
                // The anonymous subclass reports neither scrollbar as visible.
                webView = new PerformanceDetailsWebViewWrapper(
                        getContentView(),
                        activity,
                        getWebAppType(),
                        getWebLayoutId()
                ) {
                    @Override
                    public boolean isWebViewVScrollVisible() {
                        return false;
                    }

                    @Override
                    public boolean isWebViewHScrollVisible() {
                        return false;
                    }
                };
                ((PerformanceDetailsWebViewWrapper) webView).setListener(BaseWebViewCdSection.this);
                View webAppView = webView.webView();
                if (webAppView != null) {
                    ViewGroup.LayoutParams layoutParams = webAppView.getLayoutParams();
                    // The right margin is set only when the web view's layout params support
                    // margins; other layout params are left as they are.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = ResourceStrings.getDimension(R.dimen.component_med_gap);
                    }
                }
            } else {
                Logger2.err("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    /**
     * True only after showSection; initViews sets the content view to GONE.
     */
    public boolean isSectionVisible() {
        return getContentView().getVisibility() == View.VISIBLE;
    }

    public void showSection() {
        View view = getContentView();
        // The wrapper is created before the view turns visible, so a visible section normally has
        // its web app, unless the activity was missing.
        showWebView();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        // Sections start hidden, and only showSection reveals them.
        getContentView().setVisibility(View.GONE);
    }

    @Override
    public void initData(Object paramObject) {

    }

    @Override
    public void destroy() {
        // After the base teardown, the wrapper is released and the field is cleared, which turns
        // every delegating host call into a no-op.
        super.destroy();
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    /**
     * Chooses which web app the wrapper loads; webappType() reports the same value.
     */
    public abstract WebAppType getWebAppType();

    public PerformanceDetailsWebViewWrapper getWebView() {
        return webView;
    }

    /**
     * The layout handed to the wrapper when it is built; subclasses may override it to supply
     * another layout.
     */
    public int getWebLayoutId() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public void onHeightChanged(Integer paramInt) {

    }

    // WebDrivenHost: the section's web view wrapper does the work; before showWebView built it there is nothing to drive.
    @Override public Activity activity() { return getHost().activity(); }
    @Override public View contentView() { return getContentView(); }
    @Override public WebAppType webappType() { return getWebAppType(); }
    @Override public void sendHandshakeIfNeeded() { if (webView != null) webView.sendHandshakeIfNeeded(); }
    @Override public void onWebappReady(String link, Integer statusCode) { if (webView != null) webView.onWebappReady(link, statusCode); }
    @Override public void sendToWebApp(String jsonMessage) { if (webView != null) webView.sendToWebApp(jsonMessage); }
    @Override public void sendHttpResponseToWebApp(String response) { if (webView != null) webView.sendHttpResponseToWebApp(response); }
    @Override public boolean isWebViewZoomAllowed() { return webView != null && webView.isWebViewZoomAllowed(); }
    @Override public atws.activity.melneno.WebDrivenSubscription subscription() { return webView != null ? webView.subscription() : null; }
    @Override public android.webkit.WebView renewWebView() { return webView != null ? webView.renewWebView() : null; }
    @Override public android.webkit.WebView webView() { return webView != null ? webView.webView() : null; }
    @Override public android.widget.ProgressBar loadingProgressBar() { return webView != null ? webView.loadingProgressBar() : null; }
    @Override public android.widget.TextView loadingText() { return webView != null ? webView.loadingText() : null; }
    @Override public View loadingSign() { return webView != null ? webView.loadingSign() : null; }
    @Override public atws.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor webAppProcessor() { return webView != null ? webView.webAppProcessor() : null; }
    @Override public boolean pageLoaded() { return webView != null && webView.pageLoaded(); }
    @Override public void loadWebViewData(melneno.WebAppUrlHolder urlHolder) { if (webView != null) webView.loadWebViewData(urlHolder); }
}
