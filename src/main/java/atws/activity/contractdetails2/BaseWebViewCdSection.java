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

/**
 * Contract details section that hosts a web app view. The view is created on first show and
 * released on destroy.
 */
public abstract class BaseWebViewCdSection extends BaseCdSectionWrapper implements WebDrivenHost {

    public PerformanceDetailsWebViewWrapper webView;

    public BaseWebViewCdSection(String id, ViewGroup container, ContractDetailsHost info, SymbolInfo symbol, int layoutResourceId, int titleResourceId) {
        super(id, container, info, symbol, layoutResourceId, ResourceStrings.getString(titleResourceId), true);
    }
    
    public BaseWebViewCdSection(String id, ViewGroup container, ContractDetailsHost info, SymbolInfo symbol, int layoutResourceId, String title) {
        super(id, container, info, symbol, layoutResourceId, title, true);
    }

    public void showWebView() {
        // The wrapper is created once and reused until destroy clears the field.
        if (webView == null) {
            Activity activity = getHost().activity();
            // Without an activity no wrapper is built and the field stays null, so the next
            // showWebView call tries again.
            if (activity != null) {
                webView = new PerformanceDetailsWebViewWrapper(
                        getContentView(),
                        activity,
                        getWebAppType(),
                        getWebLayoutId()
                ) {
                    // The embedded web view reports both of its scrollbars as hidden.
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
                    // The margin is applied only when the existing params support margins; other
                    // layout params are left as they are.
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = ResourceStrings.getDimension(R.dimen.component_med_gap);
                    }
                }
            } else {
                Logger2.err("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    public boolean isSectionVisible() {
        return getContentView().getVisibility() == View.VISIBLE;
    }

    public void showSection() {
        View view = getContentView();
        // The web view is created before the section is revealed. If there is no activity, the
        // section is still made visible, without a web view.
        showWebView();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        // The section starts hidden; showSection makes it visible.
        getContentView().setVisibility(View.GONE);
    }

    @Override
    public void initData(Object paramObject) {

    }

    @Override
    public void destroy() {
        super.destroy();
        // The field is nulled after release so that a later showWebView builds a new wrapper.
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    public abstract WebAppType getWebAppType();

    public PerformanceDetailsWebViewWrapper getWebView() {
        return webView;
    }

    public int getWebLayoutId() {
        return R.layout.web_driven_layout_section;
    }

    @Override
    public void onHeightChanged(Integer paramInt) {

    }
}
