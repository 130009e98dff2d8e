package atws.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.ui.TwsToolbar;

/**
 * A section of a screen: a fragment hosted by a base activity. The defaults allow the three-dot
 * menu, toolbar notifications and global search, and need no creator activity.
 */
public interface SectionFragment extends SubscribedFragment, SubscriptionFragment, CreatorActivityAware {

    View findViewById(int id);

    default Bundle savedInstanceState() {
        return null;
    }

    @Override
    default boolean requireCreatorActivity() {
        return false;
    }

    @Override
    default void creatorActivity(Activity creatorActivity) {
    }

    /**
     * Extra data that tells this fragment apart from others of its class, as the navigation menu
     * compares it; null when the class alone tells.
     */
    default String extraDataForPersistent() {
        return null;
    }

    default boolean allowThreeDotMenu() {
        return true;
    }

    default boolean allowNotificationsOnToolbar() {
        return true;
    }

    default boolean allowGlobalSearch() {
        return true;
    }

    /**
     * The navigation icon the toolbar shows for this section; null keeps the toolbar's own.
     */
    default TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        return null;
    }

    /**
     * The description of a contract as a section shows it: symbol, exchange and currency, the empty
     * ones left out. Example: "IBM NYSE USD".
     */
    public static String formatDescription(String symbol, String exchange, String currency) {
        StringBuilder description = new StringBuilder();
        for (String part : new String[] {symbol, exchange, currency}) {
            if (part != null && !part.trim().isEmpty()) {
                if (description.length() > 0) {
                    description.append(' ');
                }
                description.append(part.trim());
            }
        }
        return description.toString();
    }
}
