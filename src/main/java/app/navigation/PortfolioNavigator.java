package app.navigation;

import android.content.Context;
import android.content.Intent;

import atws.activity.portfolio.PortfolioPageNames;

/**
 * Creates portfolio-specific intents for portfolio pages.
 */
public interface PortfolioNavigator {
    Intent createPageIntent(Context context, PortfolioPageNames pageName);
    /**
     * Support can be queried per page name independently of createPageIntent.
     */
    boolean isPageSupported(PortfolioPageNames pageName);

    /** Opens the portfolio's positions page, where the contract's position is listed (no screen takes the contract yet). */
    default void openPortfolioAppPage(android.app.Activity activity, app.contracts.ConidExchange conidEx) {
        Intent intent = isPageSupported(PortfolioPageNames.POSITIONS) ? createPageIntent(activity, PortfolioPageNames.POSITIONS) : null;
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
