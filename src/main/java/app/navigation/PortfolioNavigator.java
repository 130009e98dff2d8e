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
}
