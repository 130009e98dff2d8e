package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The account totals that a partition's data (AccountPortfolio) carries, each with the flag (query key) that asks
 * the backend for it: PortfolioTotalsManager listeners register the flags of the totals they read.
 */
public enum PartitionAllocationDataAdapter {
    NET_LIQUIDATION("nl", AccountPortfolio::getNetLiquidation),
    DAILY_PNL("dpl", AccountPortfolio::getDayPl),
    DAILY_PNL_PCT("pdpl", AccountPortfolio::getPrevDayPl),
    UNFORMATTED_DAILY_PNL("udpl", AccountPortfolio::getUnrealizedDayPl),
    UNREALIZED_PNL("fupl", AccountPortfolio::getFullUpdatePl),
    UNREALIZED_PNL_PCT("uplp", AccountPortfolio::getUplPercent),
    REALIZED_PNL("rpl", AccountPortfolio::getRealizedPl),
    FUNDS_ON_HOLD("foh", AccountPortfolio::getFundsOnHand),
    EXCESS_LIQUIDITY("el", AccountPortfolio::getExcessLiquidity),
    MARKET_VALUE("mv", AccountPortfolio::getMarketValue);

    /** The totals that the trade launchpad shows: daily P&L and its percent. */
    public static final List<String> ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS = flags(DAILY_PNL, DAILY_PNL_PCT);

    /** The totals of a daily P&L order condition cell: the unformatted daily P&L and its percent. */
    public static final List<String> ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS = flags(UNFORMATTED_DAILY_PNL, DAILY_PNL_PCT);

    private final String m_flag;
    private final Function<AccountPortfolio, String> m_value;

    PartitionAllocationDataAdapter(String flag, Function<AccountPortfolio, String> value) {
        m_flag = flag;
        m_value = value;
    }

    public String flag() {
        return m_flag;
    }

    /** The total in the data; null when the data has none. */
    public String data(AccountPortfolio data) {
        return data == null ? null : m_value.apply(data);
    }

    private static List<String> flags(PartitionAllocationDataAdapter... totals) {
        String[] flags = new String[totals.length];
        for (int i = 0; i < totals.length; i++) {
            flags[i] = totals[i].flag();
        }
        return Collections.unmodifiableList(Arrays.asList(flags));
    }
}
