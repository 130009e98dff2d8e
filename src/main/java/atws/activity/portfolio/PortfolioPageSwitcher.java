package atws.activity.portfolio;

/**
 * A screen that can bring a page of the portfolio to the front.
 */
public interface PortfolioPageSwitcher {

    /**
     * Returns whether the page is shown.
     */
    boolean switchToPortfolioPage(PortfolioPageNames page, boolean errIfAbsent);
}
