package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.shared.web.WebAppParams;

/**
 * Provides the platform activity classes and intents used to build UI navigation.
 */
public interface ActivityClassRegistry {
    /**
     * These getters return raw Class values, so nothing at compile time checks that a result is an
     * Activity subclass.
     */
    Class getScreenA();
    Class getPipActivity();
    Class getFyiClass();
    Class getBulletinClass();
    Class getScreenB();
    Class getScreenC();
    Class getScreenD();
    Class getScreenE();
    Class getScreenF();
    Class getScreenG();
    Class getScreenH();
    Class getScreenI();
    Intent createScreenJIntent(Context context);
    Class getScreenK();
    Class getScreenL();
    Class getScreenM();
    Class getScreenN();
    /**
     * All five values are Strings passed by position, so the compiler cannot catch a swapped
     * urlToken, conid, orderType or sideValue.
     */
    Intent createScreenOIntent(Context context, String urlToken, String conid, String orderType, String sideValue);
    Class getScreenP();
    Class getScreenQ();
    Intent createScreenRIntent(Context context);
    Class getScreenS();
    Class getScreenT();
    Class getScreenU();
    Class getScreenV();
    Class getScreenW();
    Class getScreenX();
    Class getScreenY();
    Class getScreenZ();

    Class getScreenLowerA();
    Class getScreenLowerA0();
    Class getScreenLowerB();
    Class getScreenLowerB0();
    /**
     * Unlike the other intent builders, this one takes an Activity rather than a plain Context.
     */
    Intent createUriIntent(Activity activity, Uri uri);
    Class getScreenLowerC0();
    Class getScreenLowerD();
    Intent createScreenLowerD0Intent(Context context);
    Class getScreenLowerE();
    Class getScreenLowerE0();
    Class getScreenLowerF();
    Class getScreenLowerF0();
    Intent createWebIntent(Context context, WebAppParams params);
    Class getScreenLowerG0();
    Class getScreenLowerH();
    Class getScreenLowerH0();
    Class getScreenLowerI();
    Class getScreenLowerI0();
    Class getScreenLowerJ();
    Class getScreenLowerJ0();
    Class getScreenLowerK();
    Class getScreenLowerK0();
    Class getScreenLowerL();
    Class getScreenLowerL0();
    Class getScreenLowerM();
    Class getScreenLowerN();
    /**
     * The Uri to share is passed in unchanged.
     */
    Intent createShareIntent(Context context, Uri uri);
    Class getScreenLowerP();
    Class getScreenLowerQ();
    Class getScreenLowerR();
    Class getScreenLowerS();
    Class getScreenLowerT();
    Class getScreenLowerU();
    Class getScreenLowerV();
    Class getScreenLowerW();
    Class getScreenLowerX();
    Class getScreenLowerY();
    Class getScreenLowerZ();

    /** The screens the app's own code opens by these names (app.bridge.AppActivityRegistry holds them). */
    Class getChartClass();
    Class chartClass();
    Class getRootActivityClass();
    Class getMainActivity();
    Class getTargetClass();
    Class getAlertActivityClass();
    Class getAlertActivity();
    Class getConditionActivity();
    Class getDetailsActivityClass();
    Class getContractDetailsActivity();
    Class getContractDetailsClass();
    Class contractDetailsClass();
    Class getScannerActivityClass();
    Class getNewScannerActivity();
    Class getScannerInstrumentsActivity();
    Class getScannerEditorActivity();
    Class getScannerTypesActivity();
    Class getWebAppActivity();
    Class getSearchActivity();
    Class getOrderScreenClass();
    Class getOrderEntryActivity();
    Class getOrderActivityClass();
    Class orderActivity();
    Class orderEditActivity();
    Class orderStatusActivity();
    Class ordersTradesActivity();
    Class swapContractSearchActivity();
    Class targetContractSearchActivity();
    Class getReplayIntents();
    Class getHomepageFragment();
    Class getNewsFragment();
    Class landingPageClass();
    Class portfolioFragmentClass();
    Class getPortfolioRoute();
    Class loginTarget();
    Class first();
    /** The other root screen of the menu (orders and trades) and its root fragment. */
    Class getAlternateActivity();
    Class getAlternateFragment();
    /** The orders and trades page (fragment) of the main activity. */
    Class ordersTradesPage();
    Intent allocationIntent(Context context);

    /** The impact build's account screen, opened for an allocation as allocationIntent opens the main build's. */
    Intent impactAllocationIntent(Context context);

    /** The class of the root fragment of the portfolio. */
    Class getPortfolioFragment();

    /** The class of the root fragment of the watchlists. */
    Class getQuotesFragment();

    /** The login screen of this build. */
    Class getLoginActivityClass();

    /** The intent that opens the app's start screen. */
    Intent createIntent(android.app.Application application);

    /** The impact build's list of option expirations (the launchpad's options counter opens it). */
    default Class getPageIntents() {
        return atws.impact.options.ImpactOptionExpirationActivity.class;
    }
}
