/*
 * Builds the navigation menu's descriptors, keyed by menu key, in a LinkedHashMap so that
 * insertion order is kept. Root screens go through addRoot, which wraps a fragment class in a
 * RootContainerActivity intent and skips null classes. Other entries get an activity intent of
 * their own, a component-less intent marked only by an extra, or a server request. Two static
 * helpers report whether a paid user has logged in and which icon a key has.
 */
package atws.activity.navmenu;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.AlertsListFragment;
import atws.activity.calendar.CalendarActivity;
import atws.activity.config.MainSettingsFragment;
import atws.activity.exercise.OptionExerciseListFragment;
import atws.activity.fyi.NotificationFragment;
import atws.activity.jaltavio.OrdersTradesFragment;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.scanners.ScannersListFragment;
import atws.activity.video.VideoActivity;
import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.web.WebAppParams;

import app.navigation.NavigationHub;
import markets.webapp.MarketsWebAppFragment;
import melneno.RestWebAppType;
import melneno.WebDrivenManager;
import ssoserver.ServerRequest;

/**
 * The entries of the navigation menu by key. A root screen opens in RootContainerActivity with its
 * fragment class in "atws.root.fragment"; other screens open their own activity.
 */
public final class TableModel {

    /**
     * Private constructor: the class holds only static members.
     */
    private TableModel() {
    }

    /**
     * Each call builds a new map with new intents. A put replaces any earlier entry with the same
     * key, and the keys used here are all distinct.
     */
    public static Map<String, NavMenuItemDescriptor> buildMenuItems(Context context) {
        Map<String, NavMenuItemDescriptor> items = new LinkedHashMap<>();
        // POTFOLIO_POSITIONS and PORTFOLIO open the same fragment. If the launch intents give no
        // portfolio fragment, both keys are absent.
        addRoot(items, context, "POTFOLIO_POSITIONS", R.string.PORTFOLIO, NavigationHub.getLaunchIntents().getPortfolioFragment());
        // The bottom navigation bar's keys (NavMenuController) beside the drawer's.
        addRoot(items, context, "PORTFOLIO", R.string.PORTFOLIO, NavigationHub.getLaunchIntents().getPortfolioFragment());
        addRoot(items, context, "HOMEPAGE", R.string.HOMEPAGE, NavigationHub.getLaunchIntents().getHomepageFragment());
        // TRADE's fragment class is fixed and never null, so this key is always present.
        addRoot(items, context, "TRADE", R.string.TRADE, atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment.class);
        // The bar's trade entry turns into the search while the trade launchpad shows (NavMenuController).
        Class<?> search = NavigationHub.getLaunchIntents().getSearchActivity();
        // Without a search activity, SEARCH is absent from the map.
        if (search != null) {
            items.put("SEARCH", new NavMenuItemDescriptor("SEARCH", context.getString(R.string.SEARCH), null, new Intent(context, search)));
        }
        addRoot(items, context, "QUOTES", R.string.WATCHLISTS, NavigationHub.getLaunchIntents().getQuotesFragment());
        addRoot(items, context, "MARKETS", R.string.MARKETS, MarketsWebAppFragment.class);
        addRoot(items, context, "ORDERS_TRADES", R.string.ORDERS_AND_TRADES, OrdersTradesFragment.class);
        addRoot(items, context, "ALERTS", R.string.ALERTS, AlertsListFragment.class);
        addRoot(items, context, "NOTIFICATIONS", R.string.NOTIFICATIONS, NotificationFragment.class);
        addRoot(items, context, "SCANNERS", R.string.SCANNERS, ScannersListFragment.class);
        addRoot(items, context, "OPTION_EXERCISE", R.string.OPTION_EXERCISE, OptionExerciseListFragment.class);
        addRoot(items, context, "CONFIG", R.string.SETTINGS, MainSettingsFragment.class);
        Intent account = new Intent(context, AccountActivity.class);
        // Unlike the root entries, ACCOUNT opens AccountActivity directly, with the open_in_root
        // flag set in its extras.
        account.putExtra("open_in_root", true);
        items.put("ACCOUNT", new NavMenuItemDescriptor("ACCOUNT", context.getString(R.string.ACCOUNT), null, account));
        items.put("VIDEO", new NavMenuItemDescriptor("VIDEO", context.getString(R.string.VIDEO), null, new Intent(context, VideoActivity.class)));
        // The drawer's other keys (DefaultNavMenu); NavigationMenuHandler.routeByExtras answers the ones marked by an extra.
        WebDrivenManager calendar = WebDrivenManager.forType(RestWebAppType.CALENDAR);
        // Passes a clone of the calendar manager's init data, or empty parameters when forType
        // returns null.
        Intent calendarIntent = new Intent(context, CalendarActivity.class).putExtra(WebAppParams.EXTRA_KEY, calendar != null ? calendar.initData().clone() : new WebAppParams());
        items.put("CALENDAR", new NavMenuItemDescriptor("CALENDAR", context.getString(R.string.CALENDAR), null, calendarIntent));
        items.put("MTA", new NavMenuItemDescriptor("MTA", context.getString(R.string.TRADING_ASSISTANT), null, new Intent(context, MtaActivity.class)));
        // GENERAL_FEEDBACK and FEEDBACK get identical intents that name no component and carry
        // only the FEEDBACK extra.
        items.put("GENERAL_FEEDBACK", new NavMenuItemDescriptor("GENERAL_FEEDBACK", context.getString(R.string.FEEDBACK), null, new Intent().putExtra("FEEDBACK", true)));
        items.put("FEEDBACK", new NavMenuItemDescriptor("FEEDBACK", context.getString(R.string.FEEDBACK), null, new Intent().putExtra("FEEDBACK", true)));
        items.put("MANAGE_MY_ACCOUNT", new NavMenuItemDescriptor("MANAGE_MY_ACCOUNT", context.getString(R.string.ACCOUNT_MANAGEMENT), null, new Intent().putExtra("MANAGE_MY_ACCOUNT_EXTRA", true)));
        // EVENT_TRADER has no intent; its descriptor instead gets ServerRequest.EVENT_TRADER as
        // its last argument.
        items.put("EVENT_TRADER", new NavMenuItemDescriptor("EVENT_TRADER", context.getString(R.string.EVENT_TRADER), null, null, null, null, ServerRequest.EVENT_TRADER));
        return items;
    }

    private static void addRoot(Map<String, NavMenuItemDescriptor> items, Context context, String key, int titleRes, Class<?> fragmentClass) {
        // A null fragment class leaves the key out of the map, so no intent without a fragment is
        // ever added.
        if (fragmentClass == null) {
            return;
        }
        Intent intent = new Intent(context, RootContainerActivity.class);
        // Class is Serializable, which lets the fragment class travel as an extra under this key.
        intent.putExtra("atws.root.fragment", fragmentClass);
        // The descriptor keeps the fragment class alongside the intent.
        items.put(key, new NavMenuItemDescriptor(key, context.getString(titleRes), null, intent, null, fragmentClass));
    }

    /**
     * Whether a paid user has logged in on this device, so that sections such as transfers are
     * offered while not connected too.
     */
    public static boolean isFeatureOn() {
        return AppConfig.instance.isPaidWasLogged();
    }

    /**
     * The icon of the menu entry of that key or link id; 0 when there is none.
     */
    public static int getFeatureValue(String featureName) {
        // A null key has no icon.
        if (featureName == null) {
            return 0;
        }
        switch (featureName) {
            // The menu key CONFIG and the id SETTINGS share the settings icon. For example,
            // "SETTINGS" returns ic_settings, while an unlisted key such as "TRADE" falls to
            // default and returns 0.
            case "CONFIG":
            case "SETTINGS":
                return R.drawable.ic_settings;
            case "ORDERS_TRADES":
                return R.drawable.ic_orders_pending_cropped;
            default:
                return 0;
        }
    }
}
