/*
 * Embeds the performance details web app of one contract, shown through single sign-on. create()
 * puts the contract id and the optional web app params into the fragment arguments, and
 * newSubscriptionInstance reads the id and the slide-up flag back from them.
 */
package atws.activity.performancedetails;

import android.os.Bundle;

import app.webapp.performance.PerformanceDetailsWebappSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.WebAppType;

/**
 * The performance details web app of one contract, shown inside another screen (the order edit
 * screen's performance details accordion).
 */
public class PerformanceDetailsWebAppFragment extends RestWebAppFragment<PerformanceDetailsWebappSubscription> {

    public static final String CONID_EX = "atws.activity.performance.conidEx";
    public static final String SLIDE_UP = "atws.activity.performance.slideUp";

    /**
     * initData may be null: the web app params then come from the links service.
     */
    public static PerformanceDetailsWebAppFragment create(String conidEx, WebAppParams initData) {
        Bundle args = new Bundle();
        args.putString(CONID_EX, conidEx);
        // Without params the key is left out rather than stored as null.
        if (initData != null) {
            args.putParcelable("atws.activity.webapp.url.data", initData);
        }
        PerformanceDetailsWebAppFragment fragment = new PerformanceDetailsWebAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public PerformanceDetailsWebappSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        Bundle args = getArguments();
        // Missing arguments give an empty contract id and a false slide-up flag. create() never
        // sets SLIDE_UP, so fragments built there get false unless their arguments are changed.
        String conidEx = args != null ? args.getString(CONID_EX, "") : "";
        return new PerformanceDetailsWebappSubscription(key, initData, conidEx, args != null && args.getBoolean(SLIDE_UP));
    }

    @Override
    public String loggerName() {
        return "PerformanceDetailsWebAppFragment";
    }
}
