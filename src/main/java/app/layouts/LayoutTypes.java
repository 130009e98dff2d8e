/*
 * Defines the app's table layouts as static LayoutType constants. Each constant is an anonymous
 * subclass whose createLayout builds a ColumnLayout from four parts: an id, a pinned column or
 * list of pinned columns, a list of further columns, and a list of adapters or renderers. Many
 * column sizes are read from integer resources through ResourceStrings each time a layout is
 * built. Some layouts derive their id from TableLayoutRegistry.uniqueLayoutId, some from a fixed
 * key, and the rest use the caller's id unchanged. Several branch on runtime state (hidden
 * position data, daily P&L display, single cash column mode), so the result depends on when
 * createLayout is called.
 */
package app.layouts;

import atws.activity.contractdetails2.MelroViaSymbolColumn;
import atws.activity.exercise.OptionExerciseDescriptionColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.portfolio.CashColumn;
import atws.activity.portfolio.OrderColumn;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioSymbolTable;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.quotes.ColoredTextColumn;
import atws.activity.quotes.SymbolColumn;
import atws.activity.selectcontract.ContractColumn;
import atws.activity.selectcontract.ContractDescriptionColumn;
import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.TimeColumn;
import atws.activity.trades.TradeAmountPnlColumn;
import atws.activity.trades.TradeCommissionColumn;
import atws.activity.trades.TradeDetailsColumn;
import atws.activity.trades.TradesStatusTable;
import atws.activity.trades.unlimited.AccountHeaderColumn;
import atws.activity.trades.unlimited.DateHeaderColumn;
import atws.activity.trades.unlimited.FillPriceAmtCommColumn;
import atws.activity.trades.unlimited.PnlColumn;
import atws.activity.trades.unlimited.PnlHeaderColumn;
import atws.activity.trades.unlimited.TradeColumn;
import atws.app.R;
import atws.impact.options.AskBidPriceColumn;
import atws.impact.options.AskSizeColumn;
import atws.impact.options.BidSizeColumn;
import atws.impact.options.BreakEvenColumn;
import atws.impact.options.ImpactContractColumn;
import atws.impact.options.ImpactExpiryColumn;
import atws.impact.options.ImpactImpliedVolColumn;
import atws.impact.options.ImpactStrikeColumn;
import atws.impact.options.VolumeOpenInterestColumn;
import atws.shared.activity.jaltavio.OrdersFillQtyColumn;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BaseColumn;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.ChangePercentColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FullWidthColumn;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.VolumeColumn;
import auth.CarbonOffsetsColumn;
import app.bridge.ConnectionClient;
import app.impact.contract.ColumnRecordText;
import app.impact.contract.ContractAddInfoColumn;
import app.impact.contract.EffectIconColumn;
import app.impact.contract.ImpactContractSelection;
import app.impact.contract.PriceChangeColumn;
import app.impact.contract.RecentContractColumn;
import app.impact.contract.WatchlistColumn;
import control.AllowedFeatures;
import dividends.DeclarationDateColumn;
import dividends.DividendAmountColumn;
import dividends.DividendDateColumn;
import impact.ImpactLegsColumns;
import impact.MarketDataIconsColumn;
import app.impact.ui.ImpactOrderRowAdapter;
import trades.impact.ImpactOrderRowRenderer;
import optionstats.ImpliedVolPercentileColumn;
import optionstats.OptionVolumeAverageColumn;
import app.counters.FillPriceColumn;
import app.counters.OrderTypeColumn;
import app.jaltavio.table.OrderStatusColumn;
import cymerex.ChartAdapter;
import portfolio.columns.ChangePriceColumn;
import portfolio.columns.DailyPnlColumn;
import portfolio.columns.GreekColumnBase;
import portfolio.columns.PositionColumn;
import app.recurring.ui.ImpactOrderViewFactory;
import app.recurring.ui.RecurringInvestmentRowFactory;
import app.resources2.ResourceStrings;
import rows.ImpactCashMoreColumn;
import rows.ImpactCashSymbolColumn;
import rows.ImpactCashValueColumn;
import rows.ImpactMarketValueColumn;
import rows.ImpactPortfolioTotalsRow;
import rows.PartitionedSummaryRow;
import app.portfolio.rows.SymbolHeaderRow;
import scanners.ChangeColumn;
import scanners.MarketCapColumn;
import scanners.ScannerSymbolColumn;
import scanners.SelectionColumn;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Only static LayoutType fields live here. Most are not final, so reassigning one changes the
 * layout that every later caller builds.
 */
public class LayoutTypes {

	/**
	 * Watchlist layout. A SymbolColumn is pinned, followed by last price, price change, change
	 * percent and volume columns. The adapter set grows when position data is visible.
	 */
	public static LayoutType watchlist = new LayoutType("WATCHLIST") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			// Passed as the single pinned argument of ColumnLayout, separately from the columns
			// list.
			SymbolColumn pinnedColumn = new SymbolColumn();
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(LastPriceColumn.createColumn());
			// The type is fully qualified because portfolio.columns.ChangePriceColumn is imported
			// under the same simple name.
			columns.add(atws.shared.ui.table.ChangePriceColumn.createColumn());
			columns.add(ChangePercentColumn.createColumn());
			columns.add(VolumeColumn.createVolumeColumn());

			// A raw List holds adapters of several unrelated types, so no element type is
			// declared.
			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColoredTextColumn());
			// This is read on every createLayout call. When position data is hidden, the adapters
			// are ColoredTextColumn and FullWidthColumn (two). Otherwise the position, unrealized
			// P&L and daily P&L adapters sit between them (five). A layout built earlier keeps the
			// set it was built with.
			if (!ConnectionClient.getInstance2().isPositionDataHidden()) {
				// The three names are qualified because PositionColumn, UnrealizedPnlColumn and
				// DailyPnlColumn from other packages are imported under the same simple names.
				adaptersCollection.add(new atws.shared.ui.table.PositionColumn());
				adaptersCollection.add(new atws.shared.ui.table.UnrealizedPnlColumn());
				adaptersCollection.add(new atws.shared.ui.table.DailyPnlColumn());
			}

			// Added after the optional block, so FullWidthColumn is the last adapter in both
			// cases.
			adaptersCollection.add(new FullWidthColumn());
			// The registry turns this type plus the caller's id into the id the layout is stored
			// under.
			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumn, columns, adaptersCollection);
		}
	};

	/**
	 * Empty market data panel layout. An empty list is passed as the pinned argument, and the
	 * columns and adapters are also empty. The caller's id is used as is, without the registry.
	 */
	public static LayoutType marketDataPanel = new LayoutType("MARKET_DATA_PANEL") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columnCollection = new ArrayList<TableColumn>();
			List adaptersCollection = new ArrayList();
			return new ColumnLayout(layoutId, this, columnCollection, new ArrayList<TableColumn>(), adaptersCollection);
		}
	};

	/**
	 * Watchlist layout for the impact screens. A contract column is pinned, with last price and
	 * change percent columns and three adapters. All three sizes come from integer resources, and
	 * the caller's id is used directly.
	 */
	public static LayoutType impactWatchlist = new LayoutType("IMPACT_WATCHLIST", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			// impact.LastPriceColumn and impact.ChangePercentColumn are written fully qualified
			// because same-named classes in atws.shared.ui.table are imported.
			columns.add(new impact.LastPriceColumn("iq.l", ResourceStrings.getInteger(R.integer.impact_last_column_width_perc)));
			columns.add(new impact.ChangePercentColumn("iq.c", ResourceStrings.getInteger(R.integer.impact_change_column_width_perc)));

			List adaptersCollection = new ArrayList();
			// Adapter order is legs, market data icons, then full width.
			adaptersCollection.add(new ImpactLegsColumns());
			adaptersCollection.add(new MarketDataIconsColumn());
			adaptersCollection.add(new FullWidthColumn());

			return new ColumnLayout(layoutId, this,
					new impact.ContractColumn("q.sy", ResourceStrings.getInteger(R.integer.impact_symbol_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Recent contracts in impact search. RecentContractColumn is pinned, with an effect icon
	 * column and a watchlist column. ImpactLegsColumns is the only adapter.
	 */
	public static LayoutType impactSearchContractsRecent = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));
			columns.add(new WatchlistColumn("is.a", ResourceStrings.getInteger(R.integer.impact_search_add_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			return new ColumnLayout(layoutId, this,
					new RecentContractColumn("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Recent contracts with option statistics. Unlike the other search layouts, its sizes are the
	 * literals 25, 25 and 50 rather than resources, totalling 100. The pinned column also takes
	 * the SYMBOL string resource as a third argument.
	 */
	public static final LayoutType impactSearchContractsRecentOptions = new LayoutType(
			"IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpliedVolPercentileColumn("is.iv.p", 25));
			columns.add(new OptionVolumeAverageColumn("is.opt.vol.avg", 25));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this, new RecentContractColumn("is.s.s", 50, ResourceStrings.getString(R.string.SYMBOL)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Industry results in impact search. It uses the same effect icon and watchlist columns as the
	 * recent layout, but pins ImpactContractSelection and uses ColumnRecordText as the adapter
	 * instead of ImpactLegsColumns.
	 */
	public static LayoutType impactSearchContractsIndustry = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));
			columns.add(new WatchlistColumn("is.a", ResourceStrings.getInteger(R.integer.impact_search_add_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Recent contracts without the watchlist column. Only the effect icon column remains next to
	 * the pinned RecentContractColumn.
	 */
	public static LayoutType impactSearchContractsRecentNoAdd = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD",
			true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			return new ColumnLayout(layoutId, this,
					new RecentContractColumn("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Industry results without the watchlist column. It pins ImpactContractSelection with the
	 * ColumnRecordText adapter and has only the effect icon column.
	 */
	public static LayoutType impactSearchContractsIndustryNoAdd = new LayoutType(
			"IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Search for a swap target. PriceChangeColumn comes before the effect icon, and the pinned
	 * column uses the smaller contract size resource, unlike the other impact search layouts.
	 */
	public static LayoutType impactSearchContractsForSwap = new LayoutType("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_search_last_column_width_perc)));
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Matches impactSearchContractsForSwap except that the pinned column is ContractAddInfoColumn
	 * instead of ImpactContractSelection.
	 */
	public static LayoutType impactSwapHoldingsContracts = new LayoutType("IMPACT_SWAP_HOLDINGS_CONTRACTS", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_search_last_column_width_perc)));
			columns.add(new EffectIconColumn("is.e", ResourceStrings.getInteger(R.integer.impact_search_effect_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this,
					new ContractAddInfoColumn("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Global search counterpart of the recent layout. It has the watchlist column but no effect
	 * icon, and the pinned size comes from the global search resource.
	 */
	public static LayoutType globalSearchContractsRecent = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new WatchlistColumn("is.a", ResourceStrings.getInteger(R.integer.impact_search_add_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			return new ColumnLayout(layoutId, this,
					new RecentContractColumn("q.sy", ResourceStrings.getInteger(R.integer.global_search_contract_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Global industry results. It has one watchlist column, pins ImpactContractSelection, and uses
	 * the ColumnRecordText adapter.
	 */
	public static LayoutType globalSearchContractsIndustry = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new WatchlistColumn("is.a", ResourceStrings.getInteger(R.integer.impact_search_add_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.global_search_contract_column_width_perc)),
					columns, adaptersCollection);
		}
	};

	/**
	 * The columns list stays empty, so the layout holds only the pinned RecentContractColumn and
	 * the legs adapter.
	 */
	public static LayoutType globalSearchContractsRecentNoAdd = new LayoutType(
			"GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			return new ColumnLayout(layoutId, this,
					new RecentContractColumn("q.sy", ResourceStrings.getInteger(R.integer.global_search_contract_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * The columns list stays empty; only the pinned selection column and ColumnRecordText remain.
	 */
	public static LayoutType globalSearchContractsIndustryNoAdd = new LayoutType(
			"GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.global_search_contract_column_width_perc)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Global version of the swap search. It keeps PriceChangeColumn but has no effect icon column,
	 * with the same two adapters as the impact variant.
	 */
	public static LayoutType globalSearchContractsForSwap = new LayoutType("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_search_last_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Like globalSearchContractsForSwap but pinning ContractAddInfoColumn, mirroring
	 * impactSwapHoldingsContracts without its effect icon column.
	 */
	public static LayoutType globalSwapHoldingsContracts = new LayoutType("GLOBAL_SWAP_HOLDINGS_CONTRACTS", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_search_last_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this,
					new ContractAddInfoColumn("q.sy", ResourceStrings.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Impact portfolio. SymbolHeaderRow is pinned, with market value and change percent columns.
	 * ImpactPortfolioTotalsRow is its only adapter.
	 */
	public static LayoutType impactPortfolio = new LayoutType("IMPACT_PORTFOLIO", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpactMarketValueColumn("ip.m", ResourceStrings.getInteger(R.integer.impact_last_column_width_perc)));
			columns.add(new impact.ChangePercentColumn("iq.c", ResourceStrings.getInteger(R.integer.impact_change_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactPortfolioTotalsRow());

			return new ColumnLayout(layoutId, this, new SymbolHeaderRow("q.sy", ResourceStrings.getInteger(R.integer.impact_symbol_column_width_perc)), columns,
					adaptersCollection);
		}
	};

	/**
	 * Partitioned version of impactPortfolio. It reads the _for_pp size resources and appends
	 * PartitionedSummaryRow after the totals row adapter.
	 */
	public static LayoutType impactCymeRex = new LayoutType("IMPACT_PARTITIONED_PORTFOLIO", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpactMarketValueColumn("ip.m", ResourceStrings.getInteger(R.integer.impact_last_column_width_perc_for_pp)));
			columns.add(new impact.ChangePercentColumn("iq.c", ResourceStrings.getInteger(R.integer.impact_change_column_width_perc_for_pp)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactPortfolioTotalsRow());
			adaptersCollection.add(new PartitionedSummaryRow());

			return new ColumnLayout(layoutId, this, new SymbolHeaderRow("q.sy",
					ResourceStrings.getInteger(R.integer.impact_symbol_column_width_perc_for_pp)), columns, adaptersCollection);
		}
	};

	/**
	 * Dividends table. Three columns are built with no-argument constructors, with no pinned
	 * column and no adapters.
	 */
	public static final LayoutType impactDividends = new LayoutType("IMPACT_DIVIDENDS", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new DeclarationDateColumn());
			columns.add(new DividendDateColumn());
			columns.add(new DividendAmountColumn());

			List adaptersCollection = new ArrayList();

			// Collections.emptyList is immutable, so nothing can later be added to the pinned list
			// of this layout.
			return new ColumnLayout(layoutId, this, Collections.<BaseColumn>emptyList(), columns, adaptersCollection);
		}
	};

	/**
	 * Only a pinned ContractColumn (the selectcontract one). The columns and adapters lists are
	 * empty, and the caller's id is used directly.
	 */
	public static LayoutType recentContracts = new LayoutType("RECENT_CONTRACTS", false) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			List adaptersCollection = new ArrayList();
			return new ColumnLayout(layoutId, this, new ContractColumn("q.sy",
					ResourceStrings.getInteger(R.integer.global_search_contract_column_width_perc)), columns, adaptersCollection);
		}
	};

	/**
	 * Classic portfolio. PortfolioSymbolTable is pinned, with last, change, position and one P&L
	 * column.
	 */
	public static LayoutType portfolio = new LayoutType("PORTFOLIO") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			PortfolioSymbolTable pinnedColumn =  new PortfolioSymbolTable();
            columns.add(PortfolioLastColumn.createLastColumn());
            columns.add(ChangePriceColumn.createColumn());
            columns.add(PositionColumn.createColumn());
            // The fourth column is chosen on each call. When daily P&L is shown it is
            // DailyPnlColumn, otherwise UnrealizedPnlColumn, so the layout always has exactly four
            // columns.
            if(ConnectionClient.getInstance2().showsDailyPnl()){
                columns.add(DailyPnlColumn.createColumn());
            } else {
                columns.add(UnrealizedPnlColumn.createUnrealizedPnlColumn());
            }
			// The registry key is the fixed string PORTFOLIO, so the layoutId argument has no
			// effect on this layout's id.
			String portfolioUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "PORTFOLIO");
			// Passes null for the adapters, where most layouts here pass a list.
			return new ColumnLayout(portfolioUniqueLayoutId, this, pinnedColumn, columns, null);
		}
	};

	/**
	 * Trades list. Time and symbol columns are pinned together as a list, followed by five trade
	 * detail columns and a single status renderer.
	 */
	public static LayoutType trades = new LayoutType("TRADES") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();
			pinnedColumns.add(new TimeColumn());
			// Qualified because atws.activity.quotes.SymbolColumn is imported under the same
			// simple name.
			pinnedColumns.add(new atws.activity.trades.SymbolColumn());

			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ActionColumn());
			columns.add(new QuantityColumn());
			columns.add(new AvgPriceColumn());
			columns.add(new ExchangeColumn());
			columns.add(new CommissionColumn());

			List renderers = new ArrayList();
			// The status renderer is built with an empty string array.
			renderers.add(new TradesStatusTable(new String[0]));

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, columns, renderers);
		}
	};

	/**
	 * All three columns go into the pinned list, and the non-pinned list is the immutable empty
	 * list.
	 */
	public static LayoutType tradesNew = new LayoutType("TRADES_NEW") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();
			pinnedColumns.add(new TradeDetailsColumn());
			pinnedColumns.add(new TradeCommissionColumn());
			pinnedColumns.add(new TradeAmountPnlColumn());

			List renderers = new ArrayList();

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, Collections.<BaseColumn>emptyList(), renderers);
		}
	};

	/**
	 * Impact trades. A single pinned symbol column is used, and rows are drawn by
	 * ImpactOrderRowRenderer.
	 */
	public static LayoutType impactTrades = new LayoutType("IMPACT_TRADES") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();
			pinnedColumns.add(new atws.activity.trades.SymbolColumn());

			List renderers = new ArrayList();
		    renderers.add(new ImpactOrderRowRenderer());

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, Collections.<BaseColumn>emptyList(), renderers);
		}
	};

	/**
	 * No columns at all. An empty pinned list and empty columns are used, and the content comes
	 * only from the CarbonOffsetsColumn renderer.
	 */
	public static LayoutType impactCarbonOffsets = new LayoutType("IMPACT_CARBON_OFFSETS") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();

			List renderers = new ArrayList();
			renderers.add(new CarbonOffsetsColumn());

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, Collections.<BaseColumn>emptyList(), renderers);
		}
	};

	/**
	 * Same shape as the carbon offsets layout, with ImpactOrderViewFactory as the only renderer.
	 */
	public static LayoutType impactRecurringInvestments = new LayoutType("IMPACT_RECURRING_INVESTMENTS") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();

			List renderers = new ArrayList();
			renderers.add(new ImpactOrderViewFactory());

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, Collections.<BaseColumn>emptyList(), renderers);
		}
	};

	/**
	 * Same shape again, with RecurringInvestmentRowFactory as the only renderer.
	 */
	public static LayoutType recurringInvestments = new LayoutType("RECURRING_INVESTMENTS") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();

			List renderers = new ArrayList();
			renderers.add(new RecurringInvestmentRowFactory());

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumns, Collections.<BaseColumn>emptyList(), renderers);
		}
	};

	/**
	 * Orders list. A contract column is pinned, followed by action, order type, fill quantity and
	 * fill price columns, with the order status adapter.
	 */
	public static LayoutType orders = new LayoutType("ORDERS") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			// Qualified because atws.activity.selectcontract.ContractColumn is imported under the
			// same simple name. The same applies to app.counters.ActionColumn below.
			app.counters.ContractColumn pinnedColumn = new app.counters.ContractColumn();
			List<TableColumn> columns = new ArrayList<TableColumn>();
            columns.add(new app.counters.ActionColumn());
            columns.add(new OrderTypeColumn());
            columns.add(new OrdersFillQtyColumn());
			columns.add(new FillPriceColumn());

			List adaptersCollection = new ArrayList();

            // The status adapter is told to use the configurable columns style.
            adaptersCollection.add(new OrderStatusColumn(LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE));

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumn, columns, adaptersCollection);
		}
	};

	/**
	 * Impact orders. The contract column is pinned, there are no further columns, and
	 * ImpactOrderRowAdapter is the only adapter.
	 */
	public static LayoutType impactOrders = new LayoutType("IMPACT_ORDERS") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			app.counters.ContractColumn pinnedColumn = new app.counters.ContractColumn();

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactOrderRowAdapter());

			String uniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(uniqueLayoutId, this, pinnedColumn, Collections.<BaseColumn>emptyList(), adaptersCollection);
		}
	};

	/**
	 * Partitioned portfolio. It uses the partition or secondary factory variant of each classic
	 * portfolio column, and adds a ChartAdapter renderer that the classic layout lacks.
	 */
	public static LayoutType cymeRex = new LayoutType("PARTITIONED_PORTFOLIO") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			PortfolioSymbolTable pinnedColumn =  PortfolioSymbolTable.createPartitionTable();

			columns.add(PortfolioLastColumn.createPartitionLastColumn());
			columns.add(ChangePriceColumn.createSecondaryColumn());
			columns.add(PositionColumn.createPairColumn());
            // As in the classic portfolio, the fourth column depends on showsDailyPnl at the time
            // of the call.
            if(ConnectionClient.getInstance2().showsDailyPnl()){
                columns.add(DailyPnlColumn.createSecondaryColumn());
            } else {
                columns.add(UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn());
            }

			// A fixed registry key again, so every call maps to the same id regardless of
			// layoutId.
			String cymeRexUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "PARTITIONED_PORTFOLIO");

			List renderers = new ArrayList();
			renderers.add(new ChartAdapter());

			return new ColumnLayout(cymeRexUniqueLayoutId, this, pinnedColumn, columns, renderers);
		}
	};

	/**
	 * Cash row, whose only column depends on the requested id.
	 */
	public static LayoutType cashRow = new LayoutType("CASH_ROW") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			// the requested layout id picks the partitioned or the plain portfolio cash column
			if (StringUtils.areEqual("PARTITIONED_PORTFOLIO_CASH_ROW", layoutId))
				columns.add(CashColumn.createPortfolioCashColumn());
			else if (StringUtils.areEqual("PORTFOLIO_CASH_ROW", layoutId))
				columns.add(new CashColumn());

			// Both cash row variants are registered under the same CASH_ROW key, so they share one
			// derived id.
			String cashPortfolioUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "CASH_ROW");

			// Collections.EMPTY_LIST is the raw, immutable empty list; adding to it throws
			// UnsupportedOperationException.
			List adaptersCollection = Collections.EMPTY_LIST;
			List<TableColumn> pinnedColumns = Collections.emptyList();
			return new ColumnLayout(cashPortfolioUniqueLayoutId, this, pinnedColumns, adaptersCollection, columns);
		}
	};

	/**
	 * Portfolio order row. The contract column is pinned with a single OrderColumn, under the
	 * fixed PORTFOLIO_ORDER_ROW registry key.
	 */
	public static LayoutType portfolioOrderRow = new LayoutType("PORTFOLIO_ORDER_ROW") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			app.counters.ContractColumn pinnedColumn = new app.counters.ContractColumn();
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new OrderColumn());
			String cashPortfolioUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "PORTFOLIO_ORDER_ROW");
			return new ColumnLayout(cashPortfolioUniqueLayoutId, this, pinnedColumn, Collections.<BaseColumn>emptyList(), columns);
		}
	};

	/**
	 * Partitioned impact cash row. The column set depends on single cash column mode, and
	 * PartitionedSummaryRow is the only adapter.
	 */
	public static LayoutType impactPartitionedCashRow = new LayoutType("IMPACT_PARTITIONED_CASH_ROW") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			// In single cash mode there is one value column, sized from its own resource.
			// Otherwise there are two columns: value plus a "more" column, built here with true.
			if (AllowedFeatures.isSingleCashColumnMode()) {
				columns.add(
						new ImpactCashValueColumn("ip.cm", ResourceStrings.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
			} else {
				columns.add(
						new ImpactCashValueColumn("ip.cm", ResourceStrings.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
				columns.add(new ImpactCashMoreColumn("ip.e", ResourceStrings.getInteger(R.integer.impact_cash_more_column_width_perc_for_pp),
						true));
			}

			String cashPortfolioUniqueLayoutId =
					TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new PartitionedSummaryRow());

			// The symbol column receives the inverse of single cash mode, so it gets true exactly
			// when the two-column variant is built.
			return new ColumnLayout(cashPortfolioUniqueLayoutId, this,
					new ImpactCashSymbolColumn("ic.s",
							ResourceStrings.getInteger(R.integer.impact_cash_symbol_column_width_perc_for_pp),
							!AllowedFeatures.isSingleCashColumnMode()), columns, adaptersCollection);
		}
	};

	/**
	 * Non-partitioned impact cash row. It branches like the partitioned one but reads the non
	 * _for_pp resources, builds ImpactCashMoreColumn with false, and passes an immutable empty
	 * adapter list.
	 */
	public static LayoutType impactCashRow = new LayoutType("IMPACT_CASH_ROW") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			if (AllowedFeatures.isSingleCashColumnMode())
				columns.add(new ImpactCashValueColumn("ip.cm", ResourceStrings.getInteger(R.integer.impact_hsbc_cash_column_width_perc)));
			else {
				columns.add(new ImpactCashValueColumn("ip.cm", ResourceStrings.getInteger(R.integer.impact_cash_value_column_width_perc)));
				columns.add(new ImpactCashMoreColumn("ip.e", ResourceStrings.getInteger(R.integer.impact_cash_more_column_width_perc), false));
			}

			String cashPortfolioUniqueLayoutId =
					TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);

			return new ColumnLayout(cashPortfolioUniqueLayoutId, this,
					new ImpactCashSymbolColumn("ic.s",
							ResourceStrings.getInteger(R.integer.impact_cash_symbol_column_width_perc), !AllowedFeatures.isSingleCashColumnMode()),
					columns, Collections.EMPTY_LIST);
		}
	};

	/**
	 * Option chain. There are no pinned columns, and bid, ask and last columns come from
	 * app.optionchain. Those are fully qualified because same-named classes in
	 * atws.shared.ui.table are imported.
	 */
	public static LayoutType optionChain = new LayoutType("OPTION_CHAIN") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();
			List<TableColumn> columns = new ArrayList<TableColumn>();

			columns.add(app.optionchain.BidColumn.create());
			columns.add(app.optionchain.AskColumn.create());
			columns.add(app.optionchain.LastColumn.create());

			List adaptersCollection = new ArrayList();

			String optionChainUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, layoutId);
			return new ColumnLayout(optionChainUniqueLayoutId, this, pinnedColumns, columns, adaptersCollection);
		}
	};

	/**
	 * Option exercise. Position and delta columns sit beside a pinned exercise symbol column, with
	 * a description adapter, under the fixed OPTION_EXERCISE key.
	 */
	public static LayoutType optionExercise = new LayoutType("OPTION_EXERCISE") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(PositionColumn.createColumn());
			// GreekColumnBase builds the column, and the enum on atws.shared.ui.table.GreekColumn
			// selects delta.
			columns.add(GreekColumnBase.createColumn(GreekColumn.GreekColumnType.DELTA));

			String portfolioUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "OPTION_EXERCISE");
			OptionExerciseSymbolColumn symbolColumn = new OptionExerciseSymbolColumn();
			List adaptersCollection = new ArrayList();
            adaptersCollection.add(new OptionExerciseDescriptionColumn());
			return new ColumnLayout(portfolioUniqueLayoutId, this, symbolColumn, columns, adaptersCollection);
		}
	};

	/**
	 * Impact option expiration. A contract column is pinned, with market value and options last
	 * price columns; all sizes come from the options resources, and ImpactExpiryColumn is the
	 * adapter.
	 */
	public static LayoutType impactOptionExpiration = new LayoutType("IMPACT_OPTION_EXPIRATION") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpactMarketValueColumn("ip.m", ResourceStrings.getInteger(R.integer.impact_mkt_value_column_options_with_perc)));
			// Fully qualified because other LastPriceColumn classes are imported or referenced in
			// this class.
			columns.add(
					new atws.impact.options.LastPriceColumn("io.l", ResourceStrings.getInteger(R.integer.impact_last_column_options_with_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactExpiryColumn());

			return new ColumnLayout(layoutId, this, new ImpactContractColumn("q.sy",
					ResourceStrings.getInteger(R.integer.impact_symbol_column_options_with_perc)), columns, adaptersCollection);
		}
	};

	/**
	 * Related positions. A symbol column is pinned, and the columns come from the columns() helper
	 * below. It uses a fixed key and passes null for adapters.
	 */
	public static LayoutType melroVia = new LayoutType("RELATED_POSITIONS") {
        @Override
        public ColumnLayout createLayout(String layoutId) {
            List<TableColumn> columns = columns();

            String melroViaUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS");
            MelroViaSymbolColumn symbolColumn = new MelroViaSymbolColumn();
            return new ColumnLayout(melroViaUniqueLayoutId, this, symbolColumn, columns, null);
        }

        // Builds a fresh list on each call: position, last, bid and ask, each from its Rp factory
        // method.
        public List<TableColumn> columns() {
            List<TableColumn> columns = new ArrayList<TableColumn>();
            columns.add(atws.shared.ui.table.PositionColumn.createRpPos());
            columns.add(LastPriceColumn.createRpLastColumn());
            columns.add(BidColumn.createRpBid());
			columns.add(AskColumn.createRpAsk());
            return columns;
        }
    };

	/**
	 * CD4 variant of related positions. It pins the MelroViaSymbolColumn from the melrovia
	 * package, and its columns() helper returns an empty list, so only the pinned column remains.
	 */
	public static LayoutType melroViaCd4 = new LayoutType("RELATED_POSITIONS_CD4") {
		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = columns();

			String melroViaUniqueLayoutId = TableLayoutRegistry.getInstance().uniqueLayoutId(this, "RELATED_POSITIONS_CD4");
			// Fully qualified because the contractdetails2 MelroViaSymbolColumn is imported under
			// the same simple name.
			melrovia.MelroViaSymbolColumn symbolColumn = new melrovia.MelroViaSymbolColumn();
			return new ColumnLayout(melroViaUniqueLayoutId, this, symbolColumn, columns, null);
		}

		public List<TableColumn> columns() {
			return new ArrayList<TableColumn>();
		}
	};

	/**
	 * Simple impact option chain. A strike column is pinned, with break even and ask/bid columns,
	 * and no adapters.
	 */
	public static LayoutType impactOptionChainSimple = new LayoutType("IMPACT_OPTION_CHAIN_SIMPLE", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			return new ColumnLayout(layoutId,
					this,
					new ImpactStrikeColumn("io.st", ResourceStrings.getInteger(R.integer.impact_option_strike_width_perc2)),
					Arrays.<TableColumn>asList(
							new BreakEvenColumn("io.be",
									ResourceStrings.getInteger(R.integer.impact_option_break_width_perc2)),
							new AskBidPriceColumn("io.ba",
									ResourceStrings.getInteger(R.integer.impact_option_bidask_width_perc2))
					),
					new ArrayList());
		}
	};

	/**
	 * Detailed impact option chain. A strike column is pinned, with implied vol, volume/open
	 * interest, bid size and ask size columns. The first column uses its own size resource, and
	 * the other three share one.
	 */
	public static LayoutType impactOptionChainDetailed = new LayoutType("IMPACT_OPTION_CHAIN_DETAILED", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpactImpliedVolColumn("io.ic",
					ResourceStrings.getInteger(R.integer.impact_option_detailed_width_perc_first)));
			columns
					.add(new VolumeOpenInterestColumn("io.vo", ResourceStrings.getInteger(R.integer.impact_option_detailed_width_perc)));
			columns.add(new BidSizeColumn("io.bs", ResourceStrings.getInteger(R.integer.impact_option_detailed_width_perc)));
			columns.add(new AskSizeColumn("io.as",
					ResourceStrings.getInteger(R.integer.impact_option_detailed_width_perc)));

			return new ColumnLayout(layoutId, this, new ImpactStrikeColumn("io.st",
					ResourceStrings.getInteger(R.integer.impact_option_strike_width_perc)), columns, new ArrayList());
		}
	};

	/**
	 * Impact quote list. ImpactContractSelection is pinned, with a price change column titled from
	 * the IMPACT_LAST_CHANGE_PERC string and a watchlist column, and ColumnRecordText as the
	 * adapter.
	 */
	public static LayoutType valreLioQuotes = new LayoutType("IMPACT_LIST_QUOTES", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_change_column_list_width_perc),
					ResourceStrings.getString(R.string.IMPACT_LAST_CHANGE_PERC)));
			columns.add(new WatchlistColumn("is.a", ResourceStrings.getInteger(R.integer.impact_add_column_list_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_symbol_column_list_width_perc)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Same as valreLioQuotes without the watchlist column.
	 */
	public static LayoutType impactScannerInstrumentsNoAdd = new LayoutType("IMPACT_SCANNER_INSTRUMENTS_NO_ADD", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			// Sizes come from the same list resources as valreLioQuotes, so only the watchlist
			// column is missing.
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PriceChangeColumn("is.pc",
					ResourceStrings.getInteger(R.integer.impact_change_column_list_width_perc),
					ResourceStrings.getString(R.string.IMPACT_LAST_CHANGE_PERC)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ColumnRecordText());
			return new ColumnLayout(layoutId, this,
					new ImpactContractSelection("q.sy", ResourceStrings.getInteger(R.integer.impact_symbol_column_list_width_perc)),
					columns, adaptersCollection);
		}
	};

	/**
	 * Scanner results. Selection and scanner symbol columns are pinned together, followed by
	 * market cap and change columns, with a contract description adapter and the caller's id
	 * unchanged.
	 */
	public static LayoutType scannerInstruments = new LayoutType("SCANNER_INSTRUMENTS", false) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> pinnedColumns = new ArrayList<TableColumn>();
			pinnedColumns.add(new SelectionColumn("q.se",
					ResourceStrings.getInteger(R.integer.selection_column_width_perc)));
			pinnedColumns.add(new ScannerSymbolColumn("q.sy",
					ResourceStrings.getInteger(R.integer.scanner_symbol_column_list_width_perc)));

			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new MarketCapColumn("q.mkt.cap",
					ResourceStrings.getInteger(R.integer.mkt_column_width_perc)));
			columns.add(new ChangeColumn("q.ch",
					ResourceStrings.getInteger(R.integer.last_change_column_width_perc)));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ContractDescriptionColumn());
			return new ColumnLayout(layoutId, this, pinnedColumns, columns, adaptersCollection);
		}
	};

	/**
	 * Matches impactSearchContractsRecentOptions except that the pinned column is
	 * ImpactContractSelection with the literal 50 and no symbol label argument; the literals again
	 * total 100.
	 */
	public static LayoutType mostActiveOptions = new LayoutType("MOST_ACTIVE_OPTIONS", true) {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new ImpliedVolPercentileColumn("is.iv.p", 25));
			columns.add(new OptionVolumeAverageColumn("is.opt.vol.avg", 25));

			List adaptersCollection = new ArrayList();
			adaptersCollection.add(new ImpactLegsColumns());
			adaptersCollection.add(new MarketDataIconsColumn());
			return new ColumnLayout(layoutId, this, new ImpactContractSelection("q.sy", 50), columns,
					adaptersCollection);
		}
	};

	/**
	 * Unlimited trades. TradeColumn is pinned with the literal 50, and two columns use 25 each, so
	 * the three numbers total 100.
	 */
	public static LayoutType unlimitedTrades = new LayoutType("UNLIMITED_TRADES") {

		@Override
		public ColumnLayout createLayout(String layoutId) {

			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new FillPriceAmtCommColumn("t.pac", 25));
			columns.add(new PnlColumn("t.pnl", 25));

			List renderers = new ArrayList();
			return new ColumnLayout(layoutId, this, new TradeColumn("t.sy", 50), columns, renderers);
		}
	};

	/**
	 * Date header row. The pinned DateHeaderColumn uses 50 and a single P&L header column uses 25,
	 * totalling 75.
	 */
	public static LayoutType unlimitedTradesDateHeader = new LayoutType("UNLIMITED_TRADES_DATE_HEADER") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			columns.add(new PnlHeaderColumn("t.pnl", 25));
			List renderers = new ArrayList();

			return new ColumnLayout(layoutId, this, new DateHeaderColumn("t.sy", 50), columns, renderers);
		}
	};

	/**
	 * Account header row. A single pinned AccountHeaderColumn uses 100, with no further columns
	 * and no renderers.
	 */
	public static LayoutType unlimitedTradesAccountHeader = new LayoutType("UNLIMITED_TRADES_ACCOUNT_HEADER") {

		@Override
		public ColumnLayout createLayout(String layoutId) {
			List<TableColumn> columns = new ArrayList<TableColumn>();
			List renderers = new ArrayList();

			return new ColumnLayout(layoutId, this, new AccountHeaderColumn("t.sy", 100), columns, renderers);
		}
	};

}
