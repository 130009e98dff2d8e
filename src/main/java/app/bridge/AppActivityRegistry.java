package app.bridge;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import app.navigation.ActivityClassRegistry;

import control.AllowedFeatures;

import utils.Logger2;

/**
 * The app's screens under the names the shared code asks for (ActivityClassRegistry). A getter
 * gives the screen's class; a method taking a Context gives an intent that opens it. Names that no
 * screen of this app answers give null.
 */
public final class AppActivityRegistry implements InvocationHandler {

    private static final Map<String, String> SCREENS = new HashMap<>();
    /** The impact build's own screens under the same names; they stand before SCREENS there. */
    private static final Map<String, String> IMPACT_SCREENS = new HashMap<>();

    static {
        screen("atws.chart.FullScreenChartActivity", "getChartClass", "chartClass");
        screen("atws.activity.main.RootContainerActivity", "getRootActivityClass", "getMainActivity", "getReplayIntents",
            "getFyiClass", "getBulletinClass");
        // The watchlist sync screen that the sync prompt's positive button opens (WatchlistSyncHelper.showSyncDialog).
        screen("atws.activity.storage.WatchlistSyncActivity", "getTargetClass");
        screen("atws.activity.alerts.AlertEditActivity", "getAlertActivityClass", "getAlertActivity");
        screen("atws.activity.alerts.ConditionEditActivity", "getConditionActivity");
        screen("atws.activity.contractdetails2.ContractDetailsActivity2", "getDetailsActivityClass", "getContractDetailsActivity",
            "contractDetailsClass");
        // The next-gen contract details that ContractDetailsActivity2 hands on to (openNextGenContractDetails).
        screen("atws.activity.contractdetails4.ContractDetailsActivity4", "getContractDetailsClass");
        // A scanner's results (ScannerFragmentBase reads the extras that the scanners list's rows and
        // DefaultScannerManager's intents give: INSTRUMENT_CODE and SCANNER_NAME, or BLOB).
        screen("atws.activity.scanners.ScannerActivity", "getScannerActivityClass", "getScannerEditorActivity");
        // The new scanner that the scanner type picker opens (NEW_SCANNER); its result is the scanners list's ADD_SCANNER.
        screen("atws.activity.scanners.NewScannerActivity", "getNewScannerActivity");
        screen("atws.activity.scanners.SelectInstrumentActivity", "getScannerInstrumentsActivity");
        screen("atws.activity.scanners.SelectScannerTypeActivity", "getScannerTypesActivity");
        screen("atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity", "getWebAppActivity");
        // The contract search: the callers hand it the "atws.form.selectcontract" extras of BaseQueryContractActivity.
        screen("atws.activity.selectcontract.QueryContractActivity", "getSearchActivity", "swapContractSearchActivity", "targetContractSearchActivity");
        screen("atws.activity.orders.OrderEditActivity", "getOrderScreenClass", "getOrderEntryActivity", "getOrderActivityClass",
            "orderActivity", "orderEditActivity", "orderStatusActivity");
        screen("atws.activity.jaltavio.OrdersTradesActivity", "ordersTradesActivity", "getAlternateActivity");
        screen("atws.activity.jaltavio.OrdersTradesFragment", "getAlternateFragment", "ordersTradesPage");
        screen("atws.activity.homepage.HomepageFragment", "getHomepageFragment", "landingPageClass");
        screen("atws.activity.melneno.restapiwebapp.news2.NewsFragment", "getNewsFragment");
        screen("atws.activity.portfolio.PortfolioContainerFragment", "getPortfolioFragment", "portfolioFragmentClass", "getPortfolioRoute");
        screen("atws.activity.quotes.QuotesFragment", "getQuotesFragment");
        screen("atws.activity.login.LoginActivity", "loginTarget", "first");
        screen("atws.activity.account.AccountActivity", "allocationIntent");
        screen("atws.impact.account.details.AccountDetailsActivity", "impactAllocationIntent");
        screen("atws.activity.video.VideoActivity", "getPipActivity");
        screen("atws.activity.launcher.LauncherActivity", "createIntent");
        screen("atws.impact.converter.ImpactCurrencyConverterActivity", "impactCurrencyConverter");
        impactScreen("atws.impact.contractdetails3.ContractDetailsActivity3", "getDetailsActivityClass", "getContractDetailsActivity",
            "contractDetailsClass", "getContractDetailsClass");
        impactScreen("atws.impact.orders.ImpactOrderEditActivity", "getOrderScreenClass", "getOrderEntryActivity", "getOrderActivityClass",
            "orderActivity", "orderEditActivity");
        impactScreen("atws.impact.quotes.ImpactQuotesFragment", "getQuotesFragment");
        impactScreen("atws.impact.transactionhistory.ImpactTransactionHistoryFragment", "getAlternateFragment", "ordersTradesPage");
        impactScreen("atws.impact.search.ImpactQueryContractActivity", "getSearchActivity", "swapContractSearchActivity",
            "targetContractSearchActivity");
        impactScreen("atws.impact.fyi.ImpactNotificationActivity", "getFyiClass");
        // The post-trade screen that the impact order entry opens after a submit (ImpactOrderEditFragment.onOrderSubmitted).
        impactScreen("atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity", "orderStatusActivity");
    }

    public static final ActivityClassRegistry INSTANCE = (ActivityClassRegistry) Proxy.newProxyInstance(
        ActivityClassRegistry.class.getClassLoader(), new Class[]{ActivityClassRegistry.class}, new AppActivityRegistry());

    private AppActivityRegistry() {
    }

    private static void screen(String className, String... names) {
        for (String name : names) {
            SCREENS.put(name, className);
        }
    }

    private static void impactScreen(String className, String... names) {
        for (String name : names) {
            IMPACT_SCREENS.put(name, className);
        }
    }

    /** The class of the screen the registry gives under the name, or null. */
    public static Class screenClass(String name) {
        String className = AllowedFeatures.isImpactBuild() && IMPACT_SCREENS.containsKey(name) ? IMPACT_SCREENS.get(name) : SCREENS.get(name);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Logger2.err("no screen class " + className + " for " + name, e);
            return null;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "AppActivityRegistry";
            }
        }
        if ("getLoginActivityClass".equals(method.getName())) {
            return LoginSubscription.getLoginActivityClass();
        }
        Class screen = screenClass(method.getName());
        if (method.getReturnType() == Intent.class) {
            Context context = args != null && args.length > 0 && args[0] instanceof Context ? (Context) args[0] : null;
            return screen != null && context != null ? new Intent(context, screen) : null;
        }
        return screen;
    }
}
