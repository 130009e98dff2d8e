/*
 * Holds the column sets of one table layout and derives from them the lists a table shows. Every
 * constructor copies the default columns into legacyColumns and merges system, legacy and extra
 * columns into allColumns. For trading layouts and the market data panel, the long constructor
 * also picks web app columns from the descriptor, or migrates the legacy defaults, as the
 * selection. Each time a selection is set, rebuildVisibleColumns splits pinned or fixed columns
 * off and builds visibleColumns as pinned, then selected, then extra. Every rebuild bumps version,
 * and the getters choose between these lists by layout kind.
 */
package atws.shared.ui.table;

import atws.shared.columnchooser.WebAppColumn;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.navigation.NavigationHub;

import text.StringUtils;

import utils.Logger2;

/**
 * Column layout of a table.
 * It keeps several collections of columns
 * - allColumns - system, legacy and extra columns together
 * - systemColumns - columns given on creation, added to the legacy defaults when they are migrated
 * - legacyColumns - default columns of the legacy layout
 * - selectedColumns - web app columns without the pinned ones; with pinned and extra columns they make up visibleColumns
 */
public class ColumnLayout {

    /**
     * Null for the single-argument constructor. For the market data panel it is also the
     * descriptor key for default columns, and load compares it when matching a stored layout.
     */
    public String layoutId;
    public final LayoutType layoutType;
    /**
     * Starts at zero and grows by one on every rebuild of allColumns or visibleColumns, so a
     * freshly built layout already reports 1, or 2 when a selection was set.
     */
    public int version;
    /**
     * System, legacy and extra columns in that order, replaced by a new list on each
     * rebuildAllColumns.
     */
    public List allColumns;
    public List legacyColumns;
    /**
     * Kept by reference, not copied, so removeColumn edits the list passed to the constructor;
     * null for the single-argument constructor.
     */
    public final List systemColumns;
    public List selectedColumns = new ArrayList(); // visible non-pinned columns
    public List visibleColumns = new ArrayList(); // is used to report user visible columns
    public List pinnedColumns = new ArrayList(); // display pinned columns
    /**
     * Also kept by reference and edited by removeColumn; rebuildVisibleColumns copies it into
     * tailColumns.
     */
    public final List extraColumns;
    public List tailColumns = new ArrayList(); // extra columns shown after the selected ones

    /**
     * Builds a DEFAULT layout with no id, system or extra columns, so getActiveColumns returns
     * allColumns and getSystemColumns returns null.
     */
    public ColumnLayout(List defaultColumns) {
        layoutId = null;
        layoutType = LayoutType.DEFAULT;
        systemColumns = null;
        setLegacyColumns(defaultColumns); // in this case allColumns are identified by legacyColumns
        extraColumns = null;
    }

    public ColumnLayout(String typeName, LayoutType type, TableColumn leverage, List defaultColumns, List extraColumns) {
        this(typeName, type, singleColumnList(leverage), defaultColumns, extraColumns);
    }

    public ColumnLayout(String layoutId, LayoutType layoutType, List systemColumns, List defaultColumns, List extraColumns) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
        this.systemColumns = systemColumns;
        this.extraColumns = extraColumns;
        // Runs before any selection is chosen, so allColumns is filled even for layouts that never
        // get a selection.
        setLegacyColumns(defaultColumns);
        // Set default columns
        if (isTradingLayout() || isMarketDataPanel()) {
            WebAppColumnsDescriptorWrapper descrWrapper = WebAppColumnsDescriptorWrapper.getInstance();
            // The market data panel looks up its defaults by layoutId, every other layout by its
            // type key.
            String key = isMarketDataPanel() ? layoutId : layoutType.getKey();
            List defaultColumnIds = descrWrapper != null ? (isMarketDataPanel() ? descrWrapper.getMarketDataPanelColumnIds(key) : descrWrapper.getDefaultColumnIds(key)) : null;
            if (descrWrapper != null && Logger2.isEmpty(defaultColumnIds) && StringUtils.areEqual(key, "PARTITIONED_PORTFOLIO")) {
                defaultColumnIds = descrWrapper.getDefaultColumnIds("PORTFOLIO"); // fall back to the PORTFOLIO defaults
            }
            List webappDefaults;
            if (!Logger2.isEmpty(defaultColumnIds)) {
                // Ids unknown to the descriptor are dropped, so the selection can be shorter than
                // the id list.
                webappDefaults = createWebAppColumns(defaultColumnIds);
                Logger2.info(String.format("WebAppColumnsChooser-Layout: default columnIds for %s 'layout' %s", key, webappDefaults));
            } else {
                // Needs non-null defaultColumns and systemColumns, since migrateDefaultColumns
                // copies the first and passes the second to addAll.
                webappDefaults = migrateDefaultColumns(defaultColumns); // backup migrated columns
                Logger2.warning(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s 'layout' migrated legacy default layout.", key));
            }
            setSelectedColumns(webappDefaults);
        }
    }

    /**
     * Appends the system columns after a copy of the legacy defaults and lets TableLayoutRegistry
     * turn the combined list into columns for this layout type; the caller's list is not modified.
     */
    public final List migrateDefaultColumns(List defaultColumns) {
        List ret;
        List legacyDefaults = new ArrayList(defaultColumns);
        legacyDefaults.addAll(systemColumns); // include system columns
        ret = TableLayoutRegistry.migrateLegacyColumns(legacyDefaults, layoutType);
        Logger2.log(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s", defaultColumns, ret), true);
        return ret;
    }

    /**
     * Copies the array into a mutable list in the same order; a null array gives null, not an
     * empty list.
     */
    public static List toList(TableColumn[] columns) {
        if (columns == null)
            return null;
        List list = new ArrayList(columns.length);
        Collections.addAll(list, columns);
        return list;
    }

    /**
     * Mutable one-element list; a null column gives a list holding null.
     */
    public static List singleColumnList(TableColumn column) {
        List ret = new ArrayList();
        ret.add(column);
        return ret;
    }

    /**
     * Matches a column by either of its ids.
     */
    public static boolean matchesColumn(String columnId, TableColumn col) {
        // Either id is enough: a column is found by its request key or by its plain key.
        return StringUtils.areEqual(col.getRequestKey(), columnId)
                || StringUtils.areEqual(col.getKey(), columnId);
    }

    /**
     * Builds one WebAppColumn per known id in input order; an id given twice yields two columns,
     * and an unknown id is only logged.
     */
    public final List createWebAppColumns(List columnIds) {
        List ret = new ArrayList();
        for (String columnId: (List<String>) columnIds) {
            if (WebAppColumnsDescriptorWrapper.hasColumn(columnId)) {
                ret.add(new WebAppColumn(columnId, layoutType));
            } else {
                Logger2.warning(String.format("Layout.createWebAppColumns: failed to create column with id '%s' since no ID found in descriptor file", columnId));
            }
        }
        return ret;
    }

    /**
     * Trading layouts report their pinned columns as defaults; all others, the market data panel
     * included, report systemColumns.
     */
    public List getDefaultColumns() {
        return isTradingLayout() ? pinnedColumns : systemColumns;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Searches the lists in a fixed priority, so a pinned or selected column wins over a system,
     * extra or legacy column with the same key; null when nothing matches.
     */
    public TableColumn findColumn(String key) {
        TableColumn col;
        // check pinned, then currently selected & displayed columns are checked
        if ((col = findColumnIn(pinnedColumns, key)) != null)
            return col;
        if ((col = findColumnIn(selectedColumns, key)) != null)
            return col;
        // then system columns go
        if ((col = findColumnIn(systemColumns, key)) != null)
            return col;
        // then extra columns
        if ((col = findColumnIn(extraColumns, key)) != null)
            return col;
        // then possibly legacy columns
        if ((col = findColumnIn(legacyColumns, key)) != null)
            return col;

        return null;
    }

    public List getSelectedColumns() {
        return selectedColumns;
    }

    public List getPinnedColumns() {
        return pinnedColumns;
    }

    /**
     * The market data panel shares the trading layouts' visible list here, but getDisplayColumns
     * and getExtraColumns test only isTradingLayout.
     */
    public List getActiveColumns() {
        return isTradingLayout() || isMarketDataPanel() ? visibleColumns : allColumns;
    }

    public List getDisplayColumns() {
        return isTradingLayout() ? selectedColumns : legacyColumns;
    }

    /**
     * Collects resource ids of active columns that provide them, skipping Integer.MAX_VALUE
     * entries; duplicates across columns are kept, unlike in getFields.
     */
    public List getFixedColumnIds() {
        List list = new ArrayList();
        for (TableColumn column : (List<TableColumn>) getActiveColumns()) {
            if (!(column instanceof ResourceIdsProvider))
                continue;
            for (Integer fieldId : ((ResourceIdsProvider)column).getResourceIds())
                if (fieldId != Integer.MAX_VALUE)
                    list.add(fieldId);
        }
        return list;
    }

    /** The active columns that the web app column chooser describes, in order (e.g. the tiles of a market data panel). */
    public List<WebAppColumn> webAppColumns() {
        List<WebAppColumn> list = new ArrayList<>();
        for (TableColumn column : (List<TableColumn>) getActiveColumns()) {
            if (column instanceof WebAppColumn) {
                list.add((WebAppColumn) column);
            }
        }
        return list;
    }

    /**
     * Same walk as getFixedColumnIds, but over WebAppColumn field ids; other columns add nothing.
     */
    public List getWebAppColumnIds() {
        List list = new ArrayList();
        for (TableColumn column : (List<TableColumn>) getActiveColumns()) {
            if (!(column instanceof WebAppColumn))
                continue;
            for (Integer fieldId : ((WebAppColumn) column).getFieldIds())
                if (fieldId != Integer.MAX_VALUE)
                    list.add(fieldId);
        }
        return list;
    }

    /**
     * The market data field ids that the active columns read, in column order, each once.
     */
    public List getFields() {
        // Keeps each non-null id the first time it appears: columns reading [1, 2] and [2, 3] give
        // [1, 2, 3]. Integer.MAX_VALUE is not filtered here.
        List list = new ArrayList();
        for (TableColumn column : (List<TableColumn>) getActiveColumns()) {
            for (Integer fieldId : column.getFieldIds())
                if (fieldId != null && !list.contains(fieldId))
                    list.add(fieldId);
        }
        return list;
    }

    public void incrementVersion() {
        version++;
    }

    /**
     * Replaces allColumns rather than clearing it, so a list handed out earlier keeps its old
     * contents; null parts are skipped.
     */
    public void rebuildAllColumns() {
        allColumns = new ArrayList();
        if (systemColumns != null)
            allColumns.addAll(systemColumns);
        if (legacyColumns != null)
            allColumns.addAll(legacyColumns);
        if (extraColumns != null)
            allColumns.addAll(extraColumns);
        incrementVersion();
    }

    /**
     * Every entry of selectedColumns is cast to WebAppColumn. Example: selected [A pinned, B, C]
     * with extra [X] leaves pinned [A], selected [B, C], tail [X] and visible [A, B, C, X].
     */
    public final void rebuildVisibleColumns() {
        visibleColumns = new ArrayList();
        pinnedColumns = new ArrayList();
        tailColumns = new ArrayList();
        if (!Logger2.isEmpty(selectedColumns)) {
            for (TableColumn col: (List<TableColumn>) selectedColumns) {
                WebAppColumn w = (WebAppColumn) col;
                if (w.isPinned() || w.isFixed()) {
                    pinnedColumns.add(col);
                }
            }
            // Pinned entries leave selectedColumns here, so a second direct call would find none
            // and empty pinnedColumns; load therefore rejoins pinned and selected before calling
            // setSelectedColumns.
            selectedColumns.removeAll(pinnedColumns);
            visibleColumns.addAll(pinnedColumns); // display pinned columns all the time
            visibleColumns.addAll(selectedColumns);
        }
        if (!Logger2.isEmpty(extraColumns)) {
            tailColumns.addAll(extraColumns);
            if (!Logger2.isEmpty(tailColumns)) {
                visibleColumns.addAll(tailColumns);
            }
        }
        incrementVersion();
    }

    /**
     * Reads this layout's columns again from the stored layouts (the "layouts" entry that
     * SharedPersistentStorage.flush wrote from TableLayoutRegistry.serialize); a layout that was
     * never stored keeps its columns.
     */
    public void load() {
        atws.shared.persistent.SharedPersistentStorage storage = atws.shared.persistent.SharedPersistentStorage.getInstance();
        String stored = storage != null ? storage.prefs.getString("layouts") : null;
        if (StringUtils.isEmpty(stored)) {
            return;
        }
        // Each token is one serialized layout; the first with this layout's type and id replaces
        // the columns, and the remaining tokens are not read.
        text.DelimitedTokenizer tokenizer = new text.DelimitedTokenizer(stored, TableLayoutRegistry.layoutSeparator, true);
        while (tokenizer.hasMoreTokens()) {
            ColumnLayout saved = TableLayoutRegistry.getInstance().readLayout(tokenizer.nextToken());
            if (saved != null && saved.getType() == layoutType && StringUtils.areEqual(saved.getId(), layoutId)) {
                setLegacyColumns(saved.getLegacyColumns());
                // The saved layout already split its pinned columns off, so they are put back in
                // front for setSelectedColumns to split again.
                List columns = new ArrayList(saved.getPinnedColumns());
                columns.addAll(saved.getSelectedColumns());
                setSelectedColumns(columns);
                return;
            }
        }
    }

    public String getId() {
        return layoutId;
    }

    public LayoutType getType() {
        return layoutType;
    }

    public List getLegacyColumns() {
        return legacyColumns;
    }

    public List getSystemColumns() {
        return systemColumns;
    }

    public final TableColumn findColumnIn(List columns, String key) {
        if (!Logger2.isNotEmpty(columns)) // check for non empty list
            return null;
        return ((List<TableColumn>) columns).stream().filter(c -> matchesColumn(key, c)).findFirst().orElse(null);
    }

    /**
     * Removes the first entry whose plain key matches from the system, legacy and extra lists;
     * request keys are not compared, and the selected, pinned, visible and all lists stay as they
     * are until a rebuild.
     */
    public final void removeColumn(String key) {
        if (systemColumns != null) {
            for (TableColumn item: (List<TableColumn>) systemColumns) {
                if (StringUtils.areEqual(item.getKey(), key)) {
                    systemColumns.remove(item);
                    // Leaving the loop right after remove keeps the for-each iterator from
                    // advancing over a modified list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
        if (legacyColumns != null) {
            for (TableColumn item: (List<TableColumn>) legacyColumns) {
                if (StringUtils.areEqual(item.getKey(), key)) {
                    legacyColumns.remove(item);
                    break;
                }
            }
        }
        if (extraColumns != null) {
            for (TableColumn item: (List<TableColumn>) extraColumns) {
                if (StringUtils.areEqual(item.getKey(), key)) {
                    extraColumns.remove(item);
                    break;
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Layout[id=").append(layoutId).append("; type=").append(layoutType.getKey()).append("; version=").append(version);
        // allColumns is set by every constructor through setLegacyColumns, so it is non-null here.
        sb.append("; allColumns[size=").append(allColumns.size()).append("]=").append(allColumns);
        sb.append("]");
        return sb.toString();
    }

    /**
     * rebuildAllColumns already adds one to version and the increment below adds another, so each
     * call raises version by 2.
     */
    public void resetPnlColumns() {
        if (!NavigationHub.getLoginIntents().isPnlAllowed()) {
            removeColumn("q.rlz.pnl");
            removeColumn("q.urlzd.pnl.perc");
            removeColumn("p.rlz.pnl");
            removeColumn("p.daily.pnl");
            removeColumn("p.urlzd.pnl.perc");
            removeColumn("pp.rlz.pnl");
            removeColumn("pp.daily.pnl");
            removeColumn("pp.urlzd.pnl.perc");
        }
        rebuildAllColumns();
        version++;
    }

    public void setLegacyColumns(List legacyColumns) {
        // A null argument keeps the current legacy list; a non-null one is copied, so later edits
        // by the caller do not reach it.
        if (legacyColumns != null) {
            this.legacyColumns = new ArrayList(legacyColumns);
        }
        rebuildAllColumns();
    }

    public void setSelectedColumns(List columns) {
        // The copy means the removeAll in rebuildVisibleColumns changes this layout's list, not
        // the caller's; a null argument throws.
        this.selectedColumns = new ArrayList(columns);
        // split off pinned columns and rebuild the visible ones
        rebuildVisibleColumns();
    }


    public List getExtraColumns() {
        // tailColumns is the copy taken at the last rebuildVisibleColumns, so trading layouts see
        // extra columns as of that rebuild.
        return isTradingLayout() ? tailColumns : extraColumns;
    }

    public final boolean isMarketDataPanel() {
        return StringUtils.areEqual("MARKET_DATA_PANEL", layoutType.getKey());
    }

    /**
     * Seven type keys count as trading layouts; MARKET_DATA_PANEL is not among them, so code that
     * must cover it also checks isMarketDataPanel.
     */
    public boolean isTradingLayout() {
        String layoutKey = layoutType.getKey();
        return StringUtils.areEqual("ORDERS", layoutKey)
                || StringUtils.areEqual("TRADES", layoutKey)
                || StringUtils.areEqual("WATCHLIST", layoutKey)
                || StringUtils.areEqual("PORTFOLIO", layoutKey)
                || StringUtils.areEqual("PARTITIONED_PORTFOLIO", layoutKey)
                || StringUtils.areEqual("OPTION_EXERCISE", layoutKey)
                || StringUtils.areEqual("OPTION_CHAIN", layoutKey);
    }
}
