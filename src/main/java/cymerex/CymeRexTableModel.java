package cymerex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.items.PortfolioRowItem;
import app.partitioned.PartitionRow;
import app.partitioned.PartitionRowsAnimation;
import atws.activity.partitions.CymeRexActivity;
import atws.activity.portfolio.BasePortfolioAdapter;
import atws.activity.portfolio.BasePortfolioFragment2;
import atws.activity.portfolio.PortfolioSubscriptionHost;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import model2.ArrayListBase;
import portfolio.PositionRecord;
import ui.portfolio.table.PortfolioTableLogic;
import uportfolio.PortfolioFilter;
import uportfolio.UPortfolioType;

/**
 * Table model of the partitioned portfolio. The portfolio logic hands it the positions of the
 * portfolio, each kept as a position row; it also keeps which section rows are collapsed and the
 * indices of the rows that can expand (getRows, the adapter's extra rows).
 */
public class CymeRexTableModel extends BasePortfolioFragment2 {

    public final int filterType;
    public final Set<String> collapsedRowIds = new HashSet<String>();
    public ArrayListBase expandableRows;

    public CymeRexTableModel(CymeRexActivity adapter, int viewportRows, int filterType) {
        super(adapter);
        this.filterType = filterType;
        setLogic(new PortfolioTableLogic(this, BaseClient.getPortfolioType(),
                PortfolioFilter.of(AppConfig.instance.getPortfolioSorting()), AppConfig.instance.isPorfolioSortingAscending(),
                AppConfig.instance.isPortfolioSortingAbs(), viewportRows, 0, null, null));
    }

    @Override
    public String getLogName() {
        return "CymeRexTableModel";
    }

    @Override
    public PortfolioRowItem createRow(PositionRecord record) {
        PartitionRow row = new PartitionRow(CymeRexRowType.POSITION, null, null, null);
        row.setContract(record);
        return row;
    }

    @Override
    public CymeRexTableModel getTableModel() {
        return this;
    }

    public void setSubscription(PortfolioSubscriptionHost subscriptionHost) {
        setSubscriptionHost(subscriptionHost);
    }

    /** The indices of the section rows that expand; null until the adapter first sets them. */
    @Override
    public ArrayListBase getRows() {
        return expandableRows;
    }

    public void setRows(List rows) {
        ArrayListBase list = new ArrayListBase();
        list.copyFrom(rows);
        expandableRows = list;
    }

    /** True while the sort the table asked for has not been applied yet. */
    public boolean isSortRefreshed() {
        BasePortfolioAdapter adapter = (BasePortfolioAdapter) getListener();
        return adapter != null && adapter.sortModel.isPending();
    }

    @Override
    public boolean handleUpdate(PortfolioFilter sortType, boolean sortingAsc, boolean sortTypeReversed, boolean updateFilter) {
        // As in the plain portfolio: the sort is saved and applied only once the snapshot has loaded.
        if (getLogic().isLoaded()) {
            AppConfig.instance.setPortfolioSorting(sortType, sortingAsc, sortTypeReversed);
            getLogic().changeFilter(sortType, sortingAsc, sortTypeReversed, updateFilter);
            return true;
        }
        getLogger().warning(".sortingTypeChanged ignored - snapshot not yet received");
        return false;
    }

    /** Flips the expanded state of the row at the index. */
    public void toggleRowAt(int index) {
        String id = ((PartitionRow) getItems().get(index)).getRowId();
        if (!collapsedRowIds.remove(id)) {
            collapsedRowIds.add(id);
        }
    }

    public boolean isCollapsed(PartitionRow row) {
        return collapsedRowIds.contains(row.getRowId());
    }

    /** Gives the row its animation, toggling it first when asked, and redraws it. */
    public void updateRow(int index, PartitionRow row, PartitionRowsAnimation animation, boolean toggle) {
        if (toggle) {
            toggleRowAt(index);
        }
        row.setAnimation(animation);
        fireRowChanged(index);
    }

    /** True while a row of the table is still animating. */
    public boolean hasRows() {
        for (Object item : getItems()) {
            PartitionRowsAnimation animation = ((PartitionRow) item).getAnimation();
            if (animation != null && !animation.hasEnded() && !animation.cancelled) {
                return true;
            }
        }
        return false;
    }

    public void expandAll() {
        collapsedRowIds.clear();
        fireTableChanged();
    }

    /** The symbol of the expanded row, kept selected across updates. */
    public void setFilter(String key) {
        getLogic().selectSymbol(key);
    }

    /** Searches the portfolio for the symbol. */
    public void setFilterText(String text) {
        getLogic().applyFilter(text);
    }

    /** The visible rows changed: the portfolio is asked for the rows from start. */
    public void setRowExpanded(int start, int range, boolean forced) {
        getLogic().scrollTo(start, forced);
    }

    public void setPortfolioType(UPortfolioType portfolioType) {
        getLogic().setPortfolioType(portfolioType);
    }

    public void destroy() {
        unsubscribe();
    }
}
