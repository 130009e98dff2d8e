/*
 * Contract details section view for a hot-news web app. It switches auto-subscribe off, uses the
 * RestApi_SSO app type, makes view reset and show-more no-ops, and builds HotNewsSection
 * subscriptions. Each subscription supplies URL logic with SSO enabled and page code "CD". On a
 * visibility change it shows the screen's "lasthot" section wrapper and shows or hides its web
 * host's content.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.persistent.AppSettings;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import control.Record;

import app.contracts.SymbolInfo;

import app.webapp.performance.PerformanceDetailsWebViewWrapper;

import melneno.WebAppType;

public class HotNewsSectionFactory extends RestWebAppSectionView {

    public HotNewsSectionFactory(AppSettings sectionType, ViewGroup root, ContractDetailsHost section, SymbolInfo symbolInfo, int orientation) {
        super(sectionType, root, section, symbolInfo, orientation);
        // Set before initViews, so the views are built with auto-subscribe already off.
        setAutoSubscribe(false);
        initViews();
    }

    @Override
    public void resetView() {
    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public HotNewsSection newSubscription(AppSettings sectionType, boolean landscape, Record record) {
        // The landscape flag is ignored; every subscription is built from the section type and
        // record alone.
        return new HotNewsSection(sectionType, record);
    }

    @Override
    public boolean isSsoDisallowed() {
        return true;
    }

    @Override
    public void setShowMoreVisibility(boolean isNeed) {
    }

    public static class HotNewsSection extends RestWebAppSectionSubscription {

        public HotNewsSection(AppSettings sectionType, Record r) {
            super(sectionType, true, r);
        }

        @Override
        public SectionUrlLogic createUrlLogic(WebAppParams params) {
            return new HotNewsUrlLogic(params, this);
        }

        @Override
        public void updateVisibility(boolean isVisible) {
            ContractDetailsActivity2 activity = (ContractDetailsActivity2) activity();
            if (activity != null) {
                BaseCdSectionWrapper webSectionWrapper = activity.getSection(AppSettings.sectionKey("lasthot"));
                if (webSectionWrapper != null) {
                    // The wrapper is made visible whatever isVisible is; only the web host's
                    // content view follows the flag.
                    BaseUIUtil.setVisibleOrGone(webSectionWrapper.getSectionView(), true);
                }
            }
            // The web host is cast to PerformanceDetailsWebViewWrapper, so whenever it is set it
            // must be one.
            PerformanceDetailsWebViewWrapper wrapper = (PerformanceDetailsWebViewWrapper) getWebDrivenHost();
            if (wrapper != null) {
                wrapper.contentView().setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public String loggerName() {
            return "HotNewsWebAppSectionSubscription";
        }

        public class HotNewsUrlLogic extends SectionUrlLogic {
            public HotNewsUrlLogic(WebAppParams params, RestWebAppUrlLogic.UrlLogicCallback callback) {
                super(params, callback);
            }

            @Override
            public boolean isSsoEnabled() {
                return true;
            }

            @Override
            public String getPageCode() {
                return "CD";
            }
        }
    }
}
