/*
 * Holds every column layout in memory, grouped by layout type id and then by layout id, and
 * converts them to and from one persistent string. serialize writes each layout through
 * appendLayout and appendColumns. restoreLayouts and readLayouts split the string back, readLayout
 * and readColumns rebuild each layout, and getColumnById or createColumn turn stored keys and
 * labels into columns. Static getters use the single instance set with setInstance and create
 * missing layouts on demand. Trading layouts without web columns get their legacy columns
 * migrated.
 */
package atws.shared.ui.table;

import android.util.Pair;

import atws.shared.columnchooser.ChooserColumns;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.AppStateStore;
import atws.shared.persistent.UserPersistentStorage;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vb.MessageHolder;

import text.DelimitedTokenizer;
import text.StringChecks;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.StringUtils;

/**
 * Manager class for columns layouts that encodes column set into persistent string
 */
public abstract class TableLayoutRegistry {

    /**
     * Shared registry behind the static helpers. setInstance must run before restoreLayouts or the
     * layout getters, which use it without a null check.
     */
    public static TableLayoutRegistry instance;

    /**
     * The outer key is the layout type id and the inner key is the layout id; getLayoutMap fills
     * the outer map lazily.
     */
    public Map<String, Map<String, ColumnLayout>> layoutsByType = new HashMap<>();

    /**
     * The separators are two, three and four delimiters long, so each longer one contains the
     * shorter ones. Parsing splits by layout, then field, then column separator, longest first.
     */
    public static final String columnSeparator = StringUtils.concat(MessageHolder.DELIMITER, MessageHolder.DELIMITER);
    public static final String fieldSeparator = StringUtils.concat(columnSeparator, MessageHolder.DELIMITER);
    public static final String layoutSeparator = StringUtils.concat(fieldSeparator, MessageHolder.DELIMITER);
    /**
     * Splits a layout's columns field into its legacy section and its web section.
     */
    public static final String sectionSeparator = FixUtils.SEPARATOR;

    /**
     * An empty string leaves the current layouts untouched. Otherwise readLayouts replaces
     * everything held.
     */
    public static void restoreLayouts(String str) {
        if (StringChecks.isEmpty(str)) {
            return;
        }

        instance.readLayouts(str);
    }

    public static void clearAll() {
        if (instance != null) {
            instance.clear();
        }
    }

    /**
     * Example: layout L1 of type T with legacy keys q.lst and q.bid and no web columns gives L1,
     * field separator, T, field separator, q.lst, column separator, q.bid, section separator, -.
     */
    public static void appendLayout(StringBuilder sb, ColumnLayout layout) {
        sb.append(layout.getId());
        sb.append(fieldSeparator);
        sb.append(layout.getType().getId());
        sb.append(fieldSeparator);
        appendColumns(sb, layout);
    }

    public static void appendColumns(StringBuilder sb, ColumnLayout layout) {
        List<TableColumn> systemColumns = layout.getLegacyColumns();
        // Selected columns are written before pinned ones. readLayout puts the whole list back as
        // selected columns.
        List<TableColumn> webColumns = new ArrayList<>(layout.getSelectedColumns());
        webColumns.addAll(layout.getPinnedColumns());

        if (Logger2.isEmpty(systemColumns)) {
            // A dash marks an empty section, so both sections are always present for readColumns.
            sb.append("-");
        } else {
            int size = systemColumns.size();
            for (int idx = 0; idx < size; idx++) {
                if (idx > 0) {
                    sb.append(columnSeparator);
                }
                sb.append(systemColumns.get(idx).getKey());
            }
        }
        sb.append(sectionSeparator);

        if (Logger2.isEmpty(webColumns)) {
            sb.append("-");
        } else {
            for (int idx = 0; idx < webColumns.size(); idx++) {
                if (idx > 0) {
                    sb.append(columnSeparator);
                }
                // Web columns are stored by label, which createColumn later checks against the
                // descriptor.
                sb.append(webColumns.get(idx).getColumnLabel());
            }
        }
    }

    /**
     * Returns a status text for each outcome instead of throwing. Layouts change only when the
     * provider reports a secure build and user storage exists.
     */
    public static String removeChooserColumns() {
        if (!MacAddressProvider.getInstance().isSecure()) {
            return "Allowed for Daily & Dev builds only";
        }
        AppStateStore storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            return "No UserPersistentStorage available, needs to be logged in.";
        }
        for (Map<String, ColumnLayout> layouts : getInstance().layoutsByType.values()) {
            for (ColumnLayout layout : layouts.values()) {
                // find position of the ColumnChooser in selected list
                int idx = layout.getSelectedColumns().indexOf(ChooserColumns.chooserColumn);
                if (idx < 0) {
                    idx = layout.getSelectedColumns().indexOf(ChooserColumns.alternateChooserColumn);
                }
                // Only one chooser column is removed per layout. The default list is left
                // unchanged whenever the selected list contained one.
                if (idx >= 0) {
                    layout.getSelectedColumns().remove(idx);
                    continue;
                }

                // find position of the ColumnChooser in default list
                idx = layout.getDefaultColumns().indexOf(ChooserColumns.chooserColumn);
                if (idx < 0) {
                    idx = layout.getDefaultColumns().indexOf(ChooserColumns.alternateChooserColumn);
                }
                if (idx >= 0) {
                    layout.getDefaultColumns().remove(idx);
                }
            }
        }
        // Storage is flushed once, after every layout has been edited.
        storage.flush();

        return "OK";
    }

    /**
     * Impact builds keep each cash layout under its own type. Otherwise both variants share the
     * CASH_ROW type and differ only by id.
     */
    public static ColumnLayout getCashLayout(boolean isPartitioned) {
        if (AllowedFeatures.isImpactBuild()) {
            String layoutKey = isPartitioned ? "IMPACT_PARTITIONED_CASH_ROW" : "IMPACT_CASH_ROW";
            return getLayout(layoutKey);
        }
        String layoutId = isPartitioned ? "PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW";
        return getInstance().getOrCreateLayout("CASH_ROW", layoutId);
    }

    /**
     * The type id and the layout id are the same key; the layout is created and registered on
     * first use.
     */
    public static ColumnLayout getLayout(String layoutKey) {
        return getInstance().getOrCreateLayout(layoutKey, layoutKey);
    }

    public static ColumnLayout getCarbonOffsetsLayout() {
        return getLayout("IMPACT_CARBON_OFFSETS");
    }

    public static ColumnLayout getImpactOrdersLayout() {
        return getLayout("IMPACT_ORDERS");
    }

    public static ColumnLayout getImpactRecurringInvestmentsLayout() {
        return getLayout("IMPACT_RECURRING_INVESTMENTS");
    }

    public static ColumnLayout getImpactTradesLayout() {
        return getLayout("IMPACT_TRADES");
    }

    public static ColumnLayout getOrdersLayout() {
        return getLayout("ORDERS");
    }

    public static ColumnLayout getMarketDataPanelLayout(String layoutId) {
        return getInstance().getOrCreateLayout("MARKET_DATA_PANEL", layoutId);
    }

    /** Makes sure the market data panel layout of the security type exists before the panel shows. */
    public static ColumnLayout prepare(String secType) {
        return getMarketDataPanelLayout(secType);
    }

    public static ColumnLayout getOptionChainLayout() {
        return getLayout("OPTION_CHAIN");
    }

    public static ColumnLayout getOptionExpirationLayout() {
        return getLayout(AllowedFeatures.isImpactBuild() ? "IMPACT_OPTION_EXPIRATION" : "OPTION_EXERCISE");
    }

    public static ColumnLayout getCymeRexLayout() {
        return getLayout(AllowedFeatures.isImpactBuild() ? "IMPACT_PARTITIONED_PORTFOLIO" : "PARTITIONED_PORTFOLIO");
    }

    public static ColumnLayout getPortfolioLayout() {
        return getLayout(AllowedFeatures.isImpactBuild() ? "IMPACT_PORTFOLIO" : "PORTFOLIO");
    }

    public static ColumnLayout getPortfolioOrderRowLayout() {
        return getLayout("PORTFOLIO_ORDER_ROW");
    }

    public static ColumnLayout getRecurringInvestmentsLayout() {
        return getLayout("RECURRING_INVESTMENTS");
    }

    /**
     * Builds a new layout on every call and never puts it in layoutsByType, so it is not part of
     * serialize output; the next method behaves the same way.
     */
    public static ColumnLayout getMelroViaLayout() {
        final String layoutId = "RELATED_POSITIONS";
        return LayoutType.find(layoutId).createLayout(layoutId);
    }

    public static ColumnLayout getMelroViaCd4Layout() {
        final String layoutId = "RELATED_POSITIONS_CD4";
        return LayoutType.find(layoutId).createLayout(layoutId);
    }

    public static ColumnLayout getTradesLayout() {
        return getLayout("TRADES_NEW");
    }

    /**
     * Returns null when the descriptor isn't loaded or has no layout id for the monitor.
     */
    public static ColumnLayout getMarketDataPanelLayoutByName(String monitorName) {
        WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if (descriptorWrapper == null) {
            return null;
        }

        String layoutId = descriptorWrapper.getLayoutIdForMonitor(monitorName);
        if (StringChecks.isNotEmpty(layoutId)) {
            return getInstance().getOrCreateLayout("MARKET_DATA_PANEL", layoutId);
        } else {
            return null;
        }
    }

    public static TableLayoutRegistry getInstance() {
        return instance;
    }

    public static void setInstance(TableLayoutRegistry instance) {
        TableLayoutRegistry.instance = instance;
    }

    /**
     * A key that the descriptor maps to a known id becomes a new WebAppColumn of this type. An
     * unmapped column is kept only if it already is a WebAppColumn. Every other column is logged
     * and dropped. Without a descriptor the returned list is empty.
     */
    public static List migrateLegacyColumns(List columns, LayoutType layoutType) {
        List newList = new ArrayList();
        WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if (descriptorWrapper == null) {
            Logger2.err("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
        } else {
            for (Object obj : columns) {
                TableColumn tableColumn = (TableColumn) obj;
                String id = descriptorWrapper.getWebAppColumnId(tableColumn.getKey());
                // No web id exists for this legacy key.
                if (!StringChecks.isNotEmpty(id)) {
                    if (tableColumn instanceof WebAppColumn) {
                        newList.add(tableColumn);
                    } else {
                        Logger2.err(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s", tableColumn.getClass().getName(), tableColumn.getKey()));
                    }
                } else {
                    if (WebAppColumnsDescriptorWrapper.isKnownColumnId(id)) {
                        newList.add(new WebAppColumn(id, layoutType));
                    } else {
                        Logger2.err(String.format("BaseLayoutManager.migrateLegacyColumns: failed to create column with id %s since no ID found in descriptor file", id));
                    }
                }
            }
        }
        return newList;
    }

    /**
     * Splits the columns field into legacy columns, looked up by key, and web columns, built from
     * labels. An empty field yields two empty lists.
     */
    public final Pair<List<TableColumn>, List<TableColumn>> readColumns(String columnsString, LayoutType type) {
        List<TableColumn> legacyColumns = new ArrayList<>();
        List<TableColumn> webColumns = new ArrayList<>();
        if (StringChecks.isNotEmpty(columnsString)) {
            DelimitedTokenizer columnsTokenizer = new DelimitedTokenizer(columnsString, sectionSeparator, true);

            // A missing section stays null, and a dash means the section is empty.
            String legacyColumnIds = columnsTokenizer.hasMoreTokens() ? columnsTokenizer.nextToken() : null;
            String webColumnIds = columnsTokenizer.hasMoreTokens() ? columnsTokenizer.nextToken() : null;

            DelimitedTokenizer columnsTokenizer2 = null;
            if (!StringChecks.areEqual("-", legacyColumnIds)) {
                columnsTokenizer2 = new DelimitedTokenizer(legacyColumnIds, columnSeparator, true);
            }

            if (columnsTokenizer2 != null) {
                while (columnsTokenizer2.hasMoreTokens()) {
                    String columnId = columnsTokenizer2.nextToken();
                    TableColumn column = getColumnById(columnId);
                    if (column != null) {
                        legacyColumns.add(column);
                    } else {
                        Logger2.err(String.format("Failed to restore column with id='%s'", columnId));
                    }
                }
            }

            if (StringChecks.isNotEmpty(webColumnIds) && !StringChecks.areEqual("-", webColumnIds)) {
                DelimitedTokenizer webColumnsTokenizer = new DelimitedTokenizer(webColumnIds, columnSeparator, true);
                while (webColumnsTokenizer.hasMoreTokens()) {
                    String columnLabel = webColumnsTokenizer.nextToken();
                    TableColumn tableColumn = createColumn(columnLabel, type);
                    if (tableColumn != null) {
                        webColumns.add(tableColumn);
                    } else {
                        Logger2.err(String.format("Failed to restore column with Web-App Descriptor ID='%s'", columnLabel));
                    }
                }
            }
        }
        // Validation runs on the web list in every case, including empty input.
        ChooserColumns.validateColumns(webColumns, type.getId(), "BaseLayoutManager.readColumns");
        return new Pair<>(legacyColumns, webColumns);
    }

    /**
     * Expects the id, type id and columns, in that order, split by fieldSeparator. An unknown type
     * returns null after logging. Any RuntimeException is logged with all three parts and
     * rethrown.
     */
    public final ColumnLayout readLayout(String layoutString) {
        ColumnLayout ret = null;
        DelimitedTokenizer layoutTokenizer = new DelimitedTokenizer(layoutString, fieldSeparator, true);
        // first element - layout ID
        String layoutId = layoutTokenizer.nextToken();
        // second element - layout type
        String layoutType = layoutTokenizer.nextToken();
        // last element - sets of legacy and chooser columns
        String columnsStr = layoutTokenizer.nextToken();
        try {
            LayoutType type = LayoutType.find(layoutType);
            if (type != null) {
                Pair<List<TableColumn>, List<TableColumn>> pair = readColumns(columnsStr, type);
                List<TableColumn> legacyColumns = pair.first;
                List<TableColumn> webColumns = pair.second;
                ret = type.createLayout(layoutId);
                ret.setLegacyColumns(legacyColumns);

                // If no web columns were stored and this is a trading layout, legacy plus system
                // columns are migrated. For example, legacy [q.lst] and system [q.bid], both
                // mapped in the descriptor, become two WebAppColumns.
                if (Logger2.isEmpty(webColumns) && ret.isTradingLayout()) {
                    List newList = new ArrayList(legacyColumns);
                    if (!Logger2.isEmpty(ret.getSystemColumns())) {
                        newList.addAll(ret.getSystemColumns());
                    }
                    // The assignment inside the log call is what stores the migrated list in
                    // webColumns before it is set as selected.
                    Logger2.log(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", newList, (webColumns = migrateLegacyColumns(newList, type))), true);
                }
                ret.setSelectedColumns(webColumns);
            } else {
                Logger2.err("not supported layout type '" + layoutType + "'");
            }
        } catch (RuntimeException e) {
            Logger2.errWithCause("error readColumns: layoutId='" + layoutId + "'; " + "layoutType='" + layoutType + "'; columnsStr='" + columnsStr + "'", e);
            throw e;
        }
        return ret;
    }

    /**
     * Clears every held layout first, so the string fully replaces the registry. If an id repeats
     * within a type, the later layout wins and a warning is logged.
     */
    public final void readLayouts(String layoutsString) {
        ColumnLayout cl;
        layoutsByType.clear();
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(layoutsString, layoutSeparator, true);
        while (tokenizer.hasMoreTokens()) {
            String layoutLine = tokenizer.nextToken();
            cl = readLayout(layoutLine);
            if (cl != null) {
                Map<String, ColumnLayout> layoutMap = getLayoutMap(cl.getType().getId());
                ColumnLayout prev = layoutMap.put(cl.getId(), cl);
                if (prev != null) {
                    Logger2.warning("   Layout was replaced in global map=" + cl);
                    Logger2.warning("    prev Layout: " + prev);
                }
            }
        }
    }

    public final void clear() {
        layoutsByType.clear();
    }

    /**
     * Layouts are joined by layoutSeparator, with none before the first. Their order follows
     * HashMap iteration, so it is not fixed.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, ColumnLayout> layoutsMap : layoutsByType.values()) {
            for (ColumnLayout layout : layoutsMap.values()) {
                if (sb.length() > 0) {
                    sb.append(TableLayoutRegistry.layoutSeparator);
                }
                TableLayoutRegistry.appendLayout(sb, layout);
            }
        }
        return sb.toString();
    }

    /**
     * Maps a stored legacy key to a new column from that column's factory. Unknown keys are logged
     * and return null, which readColumns logs again and skips. The key must be non-null, since
     * equals is called on it.
     */
    public TableColumn getColumnById(String key) {
        if (key.equals("q.lst")) {
            return LastPriceColumn.createColumn();

        } else if (key.equals("q.lst.sz")) {
            return LastSizeColumn.createColumn();

        } else if (key.equals("q.ch")) {
            return ChangePriceColumn.createColumn();

        } else if (key.equals("q.ch.pct")) {
            return ChangePercentColumn.createColumn();

        } else if (key.equals("q.time.val.pct")) {
            return TimeValuePctColumn.createColumn();

        } else if (key.equals("q.volume")) {
            return VolumeColumn.createVolumeColumn();

        } else if (key.equals("q.bid")) {
            return BidColumn.createBid();

        } else if (key.equals("q.ask")) {
            return AskColumn.createAsk();

        } else if (key.equals("q.open")) {
            return OpenColumn.createOpen();

        } else if (key.equals("q.close")) {
            return CloseColumn.createColumn();

        } else if (key.equals("q.high")) {
            return HighColumn.createHighColumn();

        } else if (key.equals("q.low")) {
            return LowColumn.createLowColumn();

        } else if (key.equals("q.ask.sz")) {
            return AskSizeColumn.createAskSize();

        } else if (key.equals("q.bid.sz")) {
            return BidSizeColumn.createBidSize();

        } else if (key.equals("q.avg.price")) {
            return AvgPriceColumn.createAvgPrice();

        } else if (key.equals("q.avg.vol")) {
            return AvgVolumeColumn.createAvgVolume();

        } else if (key.equals("q.rlz.pnl")) {
            return RealizedPnlColumn.createColumn();

        } else if (key.equals("q.dvdnd.yld")) {
            return DividendYieldColumn.createColumn();

        } else if (key.equals("q.dvdnd.date")) {
            return DividendDateColumn.createColumn();

        } else if (key.equals("q.dvdnd.amt")) {
            return DividendAmountColumn.createColumn();

        } else if (key.equals("q.bid.nbbo.ec")) {
            return BidNbboColumn.createBidNbboEc();

        } else if (key.equals("q.ask.nbbo.ec")) {
            return AskNbboColumn.createNbboEc();

        } else if (key.equals("q.lst.nbbo.ec")) {
            return NbboEcColumn.createColumn();

        } else if (key.equals("q.in.the.money")) {
            return InTheMoneyColumn.createColumn();

        } else if (key.equals("q.urlzd.pnl.perc")) {
            return UnrealizedPnlPercColumn.createColumn();

        } else if (key.equals("q.cldr.days")) {
            return CalendarDaysColumn.createColumn();
        }

        Logger2.err("no column found for columnId='" + key + "'");
        return null;
    }

    /**
     * Returns null for empty labels and for labels the descriptor doesn't know; otherwise a new
     * WebAppColumn bound to the layout type.
     */
    public final TableColumn createColumn(String columnLabel, LayoutType type) {
        if (StringChecks.isNotEmpty(columnLabel)) {
            if (WebAppColumnsDescriptorWrapper.isKnownColumnId(columnLabel)) {
                return new WebAppColumn(columnLabel, type);
            } else {
                Logger2.err(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", columnLabel));
            }
        }
        return null;
    }

    /**
     * Returns the cached layout or creates and caches one through its LayoutType. An unknown type
     * returns null and caches no layout, though getLayoutMap has already added an empty map for
     * it.
     */
    public ColumnLayout getOrCreateLayout(String type, String layoutId) {
        Map<String, ColumnLayout> layoutsMap = getLayoutMap(type);
        ColumnLayout layout = layoutsMap.get(layoutId);
        if (layout == null) {
            LayoutType layoutType = LayoutType.find(type);
            ColumnLayout newLayout = null;
            if (layoutType != null) {
                newLayout = layoutType.createLayout(layoutId);
            }
            if (newLayout != null) {
                layoutsMap.put(layoutId, newLayout);
                layout = newLayout;
            }
        }
        return layout;
    }

    /**
     * Creates and registers the inner map on first access, so callers can put into the result
     * directly.
     */
    public Map<String, ColumnLayout> getLayoutMap(String type) {
        Map<String, ColumnLayout> layoutsMap = layoutsByType.get(type);
        if (layoutsMap == null) {
            layoutsMap = new HashMap<>();
            layoutsByType.put(type, layoutsMap);
        }
        return layoutsMap;
    }

    /**
     * Returns unique layout ID
     */
    public String uniqueLayoutId(LayoutType type, String id) {
        Map<String, ColumnLayout> layoutMap = getLayoutMap(type.getId());
        int counter = 1;
        String newId = id;
        while (layoutMap.containsKey(newId)) {
            newId = id + "(" + counter + ")";
            counter++;
        }
        return newId;
    }
}
