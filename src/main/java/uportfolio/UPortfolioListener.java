package uportfolio;

import portfolio.Partition;
import portfolio.PositionRecord;

/** Hears a portfolio's rows change: the portfolio delivers these as the backend's answers arrive. */
public interface UPortfolioListener {

    /** A page of rows arrived: the rows from position on; first when it starts a new subscription. */
    void onPortfolio(UPortfolio portfolio, PositionRecord[] records, int position, boolean first);

    void onPositionChanged(UPortfolio portfolio, PositionRecord record, int position);

    void onPositionAdded(UPortfolio portfolio, PositionRecord record, int index);

    /** Several rows changed at once. */
    void onPositionsChanged(UPortfolio portfolio, PositionsUpdate positions);

    void onPositionRemoved(UPortfolio portfolio, int index);

    /** The answer to a symbol search: the index of the first matching row, null when none. */
    void symbolSearch(UPortfolio portfolio, Integer symbolIndex);

    void onPortfolioCollapsed(UPortfolio portfolio, Partition partition);

    void onPartitionChanged(UPortfolio portfolio, Partition partition);

    /** The rows came back in a new order. */
    void onPortfolioSort(UPortfolio portfolio);

    /** The shown rows must be moved to the viewport again (restore: back to the last one). */
    void forceViewportMove(boolean restore);

    /** All rows must be requested again. */
    void fullSynch();

    void fail(String errorText, boolean showToast);
}
