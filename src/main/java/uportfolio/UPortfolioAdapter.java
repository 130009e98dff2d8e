/*
 * Implements every UPortfolioListener callback with an empty body, so a subclass overrides only
 * the events it cares about and the rest are dropped.
 */
package uportfolio;

import portfolio.Partition;
import portfolio.PositionRecord;

/** A portfolio listener that ignores everything; override what you need. */
public class UPortfolioAdapter implements UPortfolioListener {

    @Override
    public void onPortfolio(UPortfolio portfolio, PositionRecord[] records, int position, boolean first) {
    }

    @Override
    public void onPositionChanged(UPortfolio portfolio, PositionRecord record, int position) {
    }

    @Override
    public void onPositionAdded(UPortfolio portfolio, PositionRecord record, int index) {
    }

    @Override
    public void onPositionsChanged(UPortfolio portfolio, PositionsUpdate positions) {
    }

    @Override
    public void onPositionRemoved(UPortfolio portfolio, int index) {
    }

    /**
     * A null symbolIndex means no row matched; left as is, the search answer goes nowhere.
     */
    @Override
    public void symbolSearch(UPortfolio portfolio, Integer symbolIndex) {
    }

    @Override
    public void onPortfolioCollapsed(UPortfolio portfolio, Partition partition) {
    }

    @Override
    public void onPartitionChanged(UPortfolio portfolio, Partition partition) {
    }

    @Override
    public void onPortfolioSort(UPortfolio portfolio) {
    }

    @Override
    public void forceViewportMove(boolean restore) {
    }

    /**
     * Unless overridden, a full resynch request is dropped and no rows are requested again.
     */
    @Override
    public void fullSynch() {
    }

    /**
     * Unless overridden, errorText is discarded and no toast is shown, even when showToast is
     * true.
     */
    @Override
    public void fail(String errorText, boolean showToast) {
    }
}
