/*
 * Builds the portfolio table's data source. It wraps a PortfolioTableLogic around itself with the
 * given type, sort and scroll settings, and makes a PortfolioRow for each position record. Sort
 * changes, search text, portfolio type changes, field sorting and resets are all handed to that
 * logic. A sort change is applied only once the logic reports it has loaded, and it is saved in
 * AppConfig before being applied. Each top-level row builds child rows for its sub-positions when
 * partitioned support is on.
 */
package atws.activity.portfolio;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.Sized;

import app.items.PortfolioRowItem;

import partitioned.PartitionedSupport;

import ui.portfolio.table.PortfolioTableLogic;

import portfolio.PositionInfo;

import app.resources2.ResourceStrings;

import portfolio.PositionData;
import portfolio.PositionRecord;

import uportfolio.PortfolioFilter;
import uportfolio.UPortfolioType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PortfolioTableModel extends BasePortfolioFragment2 {

    public PortfolioTableModel( PortfolioTable table, UPortfolioType portfolioType, PortfolioFilter sortType, boolean ascSorting, boolean reversSorting, int scrollToState, int scrollFlags, Integer selectScrollType, Integer selectScrollIndex ) {
        super( table );
        // The logic is created after the parent constructor so that this object can be passed to
        // it as its host.
        setLogic( new PortfolioTableLogic(
                this, portfolioType, sortType, ascSorting, reversSorting, scrollToState, scrollFlags, selectScrollType, selectScrollIndex
        ) );
    }

    @Override
    public String getLogName() {
        return "PortfolioTableModel";
    }

    @Override
    public PortfolioRowItem createRow( PositionRecord positionRecord ) {
        return new PortfolioRow( positionRecord );
    }

    @Override
    public String getEmptyMessage() {
        // While the portfolio widget is shown, the empty message is an empty string, so no text
        // appears over an empty table.
        return PortfolioPages.showPortfolioWidget() ? "" : ResourceStrings.getString(R.string.NOTHING_TO_DISPLAY_IN_PORTFOLIO);
    }

    @Override
    public boolean handleUpdate( PortfolioFilter sortType, boolean sortingAsc, boolean sortTypeReversed, boolean updateFilter ) {
        // Before the first snapshot this logs a warning and returns false, so the caller can tell
        // that the sort was not applied.
        if( getLogic().isLoaded() ) {
            // The new sort is saved in the configuration first and only then applied to the logic.
            AppConfig.instance.setPortfolioSorting( sortType, sortingAsc, sortTypeReversed );
            getLogic().changeFilter( sortType, sortingAsc, sortTypeReversed, updateFilter );
            return true;
        } else {
            getLogger().warning( ".sortingTypeChanged ignored - snapshot not yet received" );
        }
        return false;
    }

    public void setSearchText(String searchText) {
        getLogic().selectSymbol( searchText );
    }

    public void setPortfolioType(UPortfolioType portfolioType) {
        getLogic().setPortfolioType(portfolioType);
    }

    /** The sort of the table that shows this model. */
    public app.sort.SortingModel getSortState() {
        // Requires the attached listener to be a BasePortfolioAdapter; with no listener, reading
        // sortModel throws NullPointerException.
        return ((BasePortfolioAdapter) getListener()).sortModel;
    }

    /** Clears the rows and asks for the portfolio again from the top. */
    public void reset() {
        // The logic is cleared before the reload, so the reload with the true flag starts from an
        // empty table.
        getLogic().reset();
        getLogic().reloadData(true);
    }

    public void setSortField(String sortField) {
        getLogic().applyFilter(sortField);
    }


    public static class PortfolioRow extends PortfolioRowItem implements Sized {

        /**
         * True only for rows built from PositionData, which is how sub-position rows are made, and
         * isTradable returns this flag.
         */
        public final boolean fromPortfolio;

        public PortfolioRow( PositionRecord r ) {
            super( r );
            fromPortfolio = false;
            // Top-level rows build their child rows at once. Child rows use the PositionData
            // constructor, which does not do this, so building never recurses.
            getChildRows();
        }

        public PortfolioRow( PositionData posData ) {
            super( posData );
            fromPortfolio = true;
        }

        @Override
        public boolean isTradable() {
            return fromPortfolio;
        }

        @Override
        public int size2() {
            // The row's precision: the decimals of the position details.
            return getDetails().getDecimals();
        }

        public List rows;

        @Override
        public List getChildRows() {

            // The list is created once and then reused, so callers holding it see later refills.
            if( rows == null ) {
                rows = new ArrayList();
            }

            PositionRecord position = getData().getPosition();

            if( PartitionedSupport.isEnabled() && position != null ) {
                // nothing changed: the same sub-position records
                if( holdsSubPositions( rows, position ) ) {
                    return rows;
                }
                // Example: a position with two sub-position records yields two PortfolioRow
                // children built from PositionData, both tradable because fromPortfolio is true.
                rows.clear();

                for( PositionRecord subPosition : (Collection<PositionRecord>) position.getSubPositions().values() ) {
                    PositionData posData = new PositionData();
                    posData.setPosition( subPosition );
                    PortfolioRow row = new PortfolioRow( posData );
                    rows.add( row );
                }
            } else {
                // With partitioned support off, or no position, the list is emptied rather than
                // replaced.
                rows.clear();
            }
            return rows;
        }

        @Override
        public PositionInfo getPositionInfo() {
            PositionRecord position = getDetails();
            // Position info is built only for records without a conid; records with a conid return
            // null.
            return position.hasConid() ? null : new PositionInfo( position );
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getData() + "]";
        }
    }
}
