/*
 * Reads and clears the orders and trades extras that OrdersTradesIntentBuilder writes, maps deep
 * links to an application entry point, and opens the orders and trades page from an activity.
 * openOrdersTrades chooses how to show the page from the interfaces the activity implements and
 * the user's open-in-root preference. It reports the route it took through ScreenOpenResult.
 */
package atws.shared.orderstrades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.navigation.NavigationHub;

import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.AppFuncEntryPoints;

import control.ConnectionController;

import navigation.PageSwitcher;

import text.StringUtils;

import utils.UrlUtil;

/**
 * Orders/Trades related utility.
 */
public abstract class OrdersTradesUtils {
    /**
     * One value for each outcome of openOrdersTrades: NOT_OPENED when the session is not
     * authorized, otherwise the branch that handled the intent.
     */
    public enum ScreenOpenResult {
        NOT_OPENED,
        OPENED_AS_LEAF,
        SWITCHED_IN_ROOT_CONTAINER,
        LEAF_RECONFIGURED,
    }

    /**
     * Resolves application Intent associated with the deep link into Application function entry point.
     *
     * @return {@link atws.shared.util.AppFuncEntryPoints} instance associated with provided deep link or null if can't resolve.
     */
    public static AppFuncEntryPoints resolveDeepLink(Uri dataFromIntent) {
        // An app-scheme link with host tds yields the entry point AppFuncEntryPoints finds for it.
        // Any other link whose path is exactly /ibkr/transactions/tds yields DEEP_LINK, whatever
        // its scheme, and that includes an app-scheme link with another host. A null Uri or no
        // match gives null.
        if (dataFromIntent != null) {
            if (UrlUtil.isAppScheme(dataFromIntent.getScheme()) && "tds".equals(dataFromIntent.getHost())) {
                return AppFuncEntryPoints.getEntryPoint(dataFromIntent);
            } else if ("/ibkr/transactions/tds".equals(dataFromIntent.getPath())) {
                return AppFuncEntryPoints.DEEP_LINK;
            }
        }
        return null;
    }

    public static boolean hasConidExchange(Bundle extraData) {
        return extraData != null && StringUtils.isNotEmpty(extraData.getString("atws.activity.conidExchange"));
    }

    /**
     * Return true if these extras contain local search text.
     */
    public static boolean hasLocalSearchText(Bundle extraData) {
        return extraData != null && StringUtils.isNotEmpty(extraData.getString("atws.selectcontract.local_search_text"));
    }

    public static OrdersTradesPageType getDestinationPageType(Bundle extraData) {
        String destTabName = extraData != null ? extraData.getString("atws.activity.orderstrades.destination.tab") : null;
        // Maps the code name that fillBundle stored back to a page type; an absent or empty name
        // gives null without calling byCodeName.
        return StringUtils.isNotEmpty(destTabName) ? OrdersTradesPageType.byCodeName(destTabName) : null;
    }

    /**
     * Removes the two keys that hasConidExchange and hasLocalSearchText test, so both return false
     * for this bundle afterwards.
     */
    public static void clearExtras(Bundle extraData) {
        if (extraData != null) {
            extraData.remove("atws.activity.conidExchange");
            extraData.remove("atws.selectcontract.local_search_text");
        }
    }

    public static ScreenOpenResult openOrdersTrades(final Activity activity, OrdersTradesPageType destinationTab, boolean isTransparent) {
        // Without the authorized flag nothing is started and NOT_OPENED is returned.
        if (ConnectionController.getInstance().isAuthorizedFlag()) {
            boolean switchPage = activity instanceof PageSwitcher;
            boolean reconfigure = activity instanceof PageConfigListener;
            PersistentStorage userPST = UserPersistentStorage.getInstance();
            boolean openInRoot = switchPage && userPST != null && userPST.isOpenInRoot();
            // PageSwitcher wins over PageConfigListener. An activity that is both is never
            // reconfigured, so when the open-in-root preference is off it gets a new activity
            // instead.
            if (switchPage) {
                reconfigure = false;
            }
            OrdersTradesIntentBuilder ordersTradesIntentBuilder = new OrdersTradesIntentBuilder(destinationTab);
            ordersTradesIntentBuilder.setOpenInRoot(openInRoot);
            ordersTradesIntentBuilder.setTransparent(isTransparent);
            Intent intent = ordersTradesIntentBuilder.toIntent(activity);
            // openInRoot can be true only when the activity is a PageSwitcher, which is what makes
            // the cast below hold. The extras built for the intent are reused for the in-root
            // page.
            if (openInRoot) {
                ((PageSwitcher) activity).switchPage(NavigationHub.getLaunchIntents().ordersTradesPage(), intent.getExtras());
                return ScreenOpenResult.SWITCHED_IN_ROOT_CONTAINER;
            } else if (reconfigure) {
                ((PageConfigListener) activity).onReconfigure(intent);
                return ScreenOpenResult.LEAF_RECONFIGURED;
            } else {
                activity.startActivity(intent);
                return ScreenOpenResult.OPENED_AS_LEAF;
            }
        }
        return ScreenOpenResult.NOT_OPENED;
    }
}
