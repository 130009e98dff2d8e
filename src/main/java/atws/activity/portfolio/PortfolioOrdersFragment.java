package atws.activity.portfolio;

import atws.activity.jaltavio.OrdersFragment;

/**
 * The orders page of the portfolio and of the orders/trades screen: the live orders, which a
 * contract search may narrow to one contract.
 */
public class PortfolioOrdersFragment extends OrdersFragment {

    /** The search ended: the orders of every contract show again. */
    public void onExitFromSearch() {
        changeConidEx(null);
    }

    @Override
    public String loggerName() {
        return "PortfolioOrdersFragment";
    }
}
