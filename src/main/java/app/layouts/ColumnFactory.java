/*
 * Maps a string column id to a table column object and picks which column layout a quote page
 * uses. register() installs a ColumnFactory as the TableLayoutRegistry instance and then
 * constructs LayoutTypes. resolveLayout either asks that registry for a layout under the name
 * "SharedLayout" or falls back to the page's own layout, depending on a setting. getColumnById
 * tests the id against a long chain of exact string comparisons, builds one column per branch
 * through a constructor or a static factory, and hands any unmatched id to the base registry.
 */
package app.layouts;

import atws.activity.contractdetails2.MelroViaSymbolColumn;
import atws.activity.exercise.OptionExerciseSymbolColumn;
import atws.activity.portfolio.LastSizeColumn;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioSymbolTable;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.SymbolColumn;
import atws.activity.trades.TimeColumn;
import atws.shared.activity.jaltavio.OrdersFillQtyColumn;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.GreekColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.TableColumn;

import app.counters.FillPriceColumn;

import portfolio.columns.AskColumn;
import portfolio.columns.AskNbboColumn;
import portfolio.columns.AskSizeColumn;
import portfolio.columns.AvgVolumeColumn;
import portfolio.columns.BidColumn;
import portfolio.columns.BidNbboColumn;
import portfolio.columns.BidSizeColumn;
import portfolio.columns.CalendarDaysColumn;
import portfolio.columns.ChangePercentColumn;
import portfolio.columns.ChangePriceColumn;
import portfolio.columns.CloseColumn;
import portfolio.columns.CostBasisColumn;
import portfolio.columns.DailyPnlColumn;
import portfolio.columns.DividendAmountColumn;
import portfolio.columns.DividendDateColumn;
import portfolio.columns.DividendYieldColumn;
import portfolio.columns.GreekColumnBase;
import portfolio.columns.HighColumn;
import portfolio.columns.InTheMoneyColumn;
import portfolio.columns.LastNbboColumn;
import portfolio.columns.LowColumn;
import portfolio.columns.MarketValueColumn;
import portfolio.columns.OpenColumn;
import portfolio.columns.OptionActivityColumn;
import portfolio.columns.RealizedPnlColumn;
import portfolio.columns.TimeValuePctColumn;
import portfolio.columns.TotalBenefitsColumn;
import portfolio.columns.UnrealizedPnlPercColumn;
import portfolio.columns.VolumeColumn;

import app.quotes.QuotePage;

/**
 * This class is responsible for creation of different dialogs columns,
 * depending on column id came as parameter.
 * We are iterating all possible variations and then comparing if it is one of those we can return.
 */
public class ColumnFactory extends TableLayoutRegistry {

    /**
     * Reads the sync setting on every call, so toggling it changes the result of the next call
     * with nothing to rebuild; the result comes either from the registry or from quotePage.
     */
    public static ColumnLayout resolveLayout( QuotePage quotePage, String layoutName ) {
        if (AppSettings.instance.isSyncColumnsLayout()) {
            // When syncing, every caller passing the same layoutName gets the layout the registry
            // keeps for that name and "SharedLayout", so column changes made through one page show
            // on the others; quotePage is not dereferenced on this path, and register() is
            // expected to have installed this factory through setInstance first.
            return getInstance().getOrCreateLayout(layoutName, "SharedLayout");
        } else {
            // Without syncing, layoutName is ignored and each page keeps its own layout object;
            // quotePage must be non-null here or this line throws NullPointerException.
            return quotePage.getLayout();
        }
    }

    public static void register() {
        // setInstance runs before LayoutTypes is built, so any registry lookup made during that
        // construction already finds this factory.
        setInstance( new ColumnFactory() );
        // created only for its constructor's side effects
        new LayoutTypes();
    }

    /**
     * Matching is exact and case-sensitive through String.equals, tested top to bottom, so the
     * first equal id wins and ids near the end pay for every earlier comparison. A null columnId
     * throws NullPointerException at the first test, because equals is called on columnId itself.
     * A matched branch returns at once, and only an unmatched id reaches super.getColumnById:
     * "t.sy" returns a SymbolColumn, while "T.SY" falls through to the base class.
     */
    @Override
    public TableColumn getColumnById(String columnId) {
        if( columnId.equals( "t.tm" ) ) {
            // The "t." ids build columns from the trades package with no-argument constructors,
            // one new object per call.
            return new TimeColumn();
        } else if( columnId.equals( "t.sy" ) ) {
            return new SymbolColumn();
        } else if( columnId.equals( "t.ac" ) ) {
            // ActionColumn here is the imported trades class; "o.ac" below builds the app.counters
            // class of the same simple name.
            return new ActionColumn();
        } else if( columnId.equals( "t.qt" ) ) {
            return new QuantityColumn();
        } else if( columnId.equals( "t.ap" ) ) {
            // This resolves to the trades AvgPriceColumn; "p.avg.price" reaches
            // portfolio.columns.AvgPriceColumn by its full name.
            return new AvgPriceColumn();
        } else if( columnId.equals( "t.ex" ) ) {
            return new ExchangeColumn();
        } else if( columnId.equals( "t.co" ) ) {
            return new CommissionColumn();
        } else if( columnId.equals( "o.sy" ) ) {
            // The "o." ids mix fully qualified app.counters classes with the imported
            // OrdersFillQtyColumn and FillPriceColumn; full names are required wherever an import
            // already holds the simple name, as with ActionColumn and LastPriceColumn.
            return new app.counters.ContractColumn();
        } else if( columnId.equals( "o.ac" ) ) {
            return new app.counters.ActionColumn();
        } else if( columnId.equals( "o.ty" ) ) {
            return new app.counters.OrderTypeColumn();
        } else if( columnId.equals( "o.qt" ) ) {
            return new OrdersFillQtyColumn();
        } else if( columnId.equals( "o.fp" ) ) {
            return new FillPriceColumn();
        } else if( columnId.equals( "o.lst" ) ) {
            // Written out in full because LastPriceColumn alone means the imported
            // atws.shared.ui.table class, which "rp.last" uses.
            return new app.counters.LastPriceColumn();
        } else if( columnId.equals( "p.sy" ) ) {
            // "p.sy" uses a constructor, while most later "p." ids call a static factory such as
            // createColumn; the matching "pp." ids further down call a different factory method on
            // the same class.
            return new PortfolioSymbolTable();
        } else if( columnId.equals( "p.lst" ) ) {
            return PortfolioLastColumn.createLastColumn();
        } else if( columnId.equals( "p.lst.sz" ) ) {
            return LastSizeColumn.createLastSizeColumn();
        } else if( columnId.equals( "p.ch" ) ) {
            return ChangePriceColumn.createColumn();
        } else if( columnId.equals( "p.ch.pct" ) ) {
            return ChangePercentColumn.createColumn();
        } else if( columnId.equals( "p.time.val.pct" ) ) {
            return TimeValuePctColumn.createColumn();
        } else if( columnId.equals( "p.pos" ) ) {
            // portfolio.columns.PositionColumn is written out because the imported PositionColumn
            // is the atws.shared.ui.table class used by "rp.pos".
            return portfolio.columns.PositionColumn.createColumn();
        } else if( columnId.equals( "p.unr.pnl" ) ) {
            return UnrealizedPnlColumn.createUnrealizedPnlColumn();
        } else if( columnId.equals( "p.mkt.val" ) ) {
            return MarketValueColumn.createColumn();
        } else if( columnId.equals( "p.volume" ) ) {
            return VolumeColumn.createColumn();
        } else if( columnId.equals( "p.avg.price" ) ) {
            return portfolio.columns.AvgPriceColumn.createColumn();
        } else if( columnId.equals( "p.bid" ) ) {
            // BidColumn and AskColumn in this group are the portfolio.columns imports; the "rp."
            // branches reach the atws.shared.ui.table classes of the same names by their full
            // names.
            return BidColumn.createColumn();
        } else if( columnId.equals( "p.ask" ) ) {
            return AskColumn.createColumn();
        } else if( columnId.equals( "p.open" ) ) {
            return OpenColumn.createColumn();
        } else if( columnId.equals( "p.close" ) ) {
            return CloseColumn.createColumn();
        } else if( columnId.equals( "p.high" ) ) {
            return HighColumn.createColumn();
        } else if( columnId.equals( "p.low" ) ) {
            return LowColumn.createColumn();
        } else if( columnId.equals( "p.bid.sz" ) ) {
            return BidSizeColumn.createColumn();
        } else if( columnId.equals( "p.ask.sz" ) ) {
            return AskSizeColumn.createColumn();
        } else if( columnId.equals( "p.avg.vol" ) ) {
            return AvgVolumeColumn.createColumn();
        } else if( columnId.equals( "p.cost.basis" ) ) {
            return CostBasisColumn.createColumn();
        } else if( columnId.equals( "p.daily.pnl" ) ) {
            return DailyPnlColumn.createColumn();
        } else if( columnId.equals( "p.rlz.pnl" ) ) {
            return RealizedPnlColumn.createColumn();
        } else if( columnId.equals( "p.urlzd.pnl.perc" ) ) {
            return UnrealizedPnlPercColumn.createColumn();
        } else if( columnId.equals( "p.dvdnd.yld" ) ) {
            return DividendYieldColumn.createColumn();
        } else if( columnId.equals( "p.dvdnd.date" ) ) {
            return DividendDateColumn.createColumn();
        } else if( columnId.equals( "p.dvdnd.amt" ) ) {
            return DividendAmountColumn.createColumn();
        } else if( columnId.equals( "p.cldr.days" ) ) {
            return CalendarDaysColumn.createColumn();
        } else if( columnId.equals( "pp.sy" ) ) {
            // The "pp." branches mirror the "p." ids, but the factory name varies by class
            // (createPartition..., createSecondaryColumn or createPairColumn). When adding an id,
            // copy the method its existing pair already uses: "pp.close" calls
            // CloseColumn.createSecondaryColumn, but "pp.open" calls OpenColumn.createPairColumn.
            return PortfolioSymbolTable.createPartitionTable();
        } else if( columnId.equals( "pp.lst" ) ) {
            return PortfolioLastColumn.createPartitionLastColumn();
        } else if( columnId.equals( "pp.lst.sz" ) ) {
            return LastSizeColumn.createPartitionLastSizeColumn();
        } else if( columnId.equals( "pp.ch" ) ) {
            return ChangePriceColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.ch.pct" ) ) {
            return ChangePercentColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.time.val.pct" ) ) {
            return TimeValuePctColumn.createPairColumn();
        } else if( columnId.equals( "pp.pos" ) ) {
            return portfolio.columns.PositionColumn.createPairColumn();
        } else if( columnId.equals( "pp.unr.pnl" ) ) {
            return UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn();
        } else if( columnId.equals( "pp.mkt.val" ) ) {
            return MarketValueColumn.createPairColumn();
        } else if( columnId.equals( "pp.volume" ) ) {
            return VolumeColumn.createPairColumn();
        } else if( columnId.equals( "pp.bid" ) ) {
            return BidColumn.createPairColumn();
        } else if( columnId.equals( "pp.bid.sz" ) ) {
            return BidSizeColumn.createPairColumn();
        } else if( columnId.equals( "pp.ask" ) ) {
            return AskColumn.createPairColumn();
        } else if( columnId.equals( "pp.ask.sz" ) ) {
            return AskSizeColumn.createPairColumn();
        } else if( columnId.equals( "pp.open" ) ) {
            return OpenColumn.createPairColumn();
        } else if( columnId.equals( "pp.close" ) ) {
            return CloseColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.high" ) ) {
            return HighColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.low" ) ) {
            return LowColumn.createPairColumn();
        } else if( columnId.equals( "pp.avg.price" ) ) {
            return portfolio.columns.AvgPriceColumn.createPairColumn();
        } else if( columnId.equals( "pp.avg.vol" ) ) {
            return AvgVolumeColumn.createPairColumn();
        } else if( columnId.equals( "pp.cost.basis" ) ) {
            return CostBasisColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.daily.pnl" ) ) {
            return DailyPnlColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.rlz.pnl" ) ) {
            return RealizedPnlColumn.createPairColumn();
        } else if( columnId.equals( "pp.urlzd.pnl.perc" ) ) {
            return UnrealizedPnlPercColumn.createPairColumn();
        } else if( columnId.equals( "pp.dvdnd.yld" ) ) {
            return DividendYieldColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.dvdnd.date" ) ) {
            return DividendDateColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.dvdnd.amt" ) ) {
            return DividendAmountColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.cldr.days" ) ) {
            return CalendarDaysColumn.createSecondaryColumn();
        } else if( columnId.equals( "oe.sy" ) ) {
            // "oe.sy" and "rp.sy" each build their symbol column directly with a constructor.
            return new OptionExerciseSymbolColumn();
        } else if( columnId.equals( "rp.sy" ) ) {
            return new MelroViaSymbolColumn();
        } else if( columnId.equals( "rp.pos" ) ) {
            // The "rp." ids use the atws.shared.ui.table column classes through their createRp...
            // factories, not the portfolio.columns classes used by the "p." ids.
            return PositionColumn.createRpPos();
        } else if( columnId.equals( "rp.bid" ) ) {
            return atws.shared.ui.table.BidColumn.createRpBid();
        } else if( columnId.equals( "rp.ask" ) ) {
            return atws.shared.ui.table.AskColumn.createRpAsk();
        } else if( columnId.equals( "rp.last" ) ) {
            return LastPriceColumn.createRpLastColumn();
        } else if( columnId.equals( "q.delta" ) ) {
            // The four "q." Greek ids share one factory, GreekColumn.forType, and differ only by
            // the GreekColumnType constant; the same constants drive the "p.", "pp." and "oc."
            // Greek ids, each through a different factory.
            return GreekColumn.forType( GreekColumn.GreekColumnType.DELTA );
        } else if( columnId.equals( "q.theta" ) ) {
            return GreekColumn.forType( GreekColumn.GreekColumnType.THETA );
        } else if( columnId.equals( "q.gamma" ) ) {
            return GreekColumn.forType( GreekColumn.GreekColumnType.GAMMA );
        } else if( columnId.equals( "q.vega" ) ) {
            return GreekColumn.forType( GreekColumn.GreekColumnType.VEGA );
        } else if( columnId.equals( "p.delta" ) ) {
            return GreekColumnBase.createColumn( GreekColumn.GreekColumnType.DELTA );
        } else if( columnId.equals( "p.theta" ) ) {
            return GreekColumnBase.createColumn( GreekColumn.GreekColumnType.THETA );
        } else if( columnId.equals( "p.gamma" ) ) {
            return GreekColumnBase.createColumn( GreekColumn.GreekColumnType.GAMMA );
        } else if( columnId.equals( "p.vega" ) ) {
            return GreekColumnBase.createColumn( GreekColumn.GreekColumnType.VEGA );
        } else if( columnId.equals( "p.bid.nbbo.ec" ) ) {
            // These ids are served by separate classes (BidNbboColumn, AskNbboColumn,
            // LastNbboColumn), not by the classes behind "p.bid", "p.ask" and "p.lst".
            return BidNbboColumn.createColumn();
        } else if( columnId.equals( "p.ask.nbbo.ec" ) ) {
            return AskNbboColumn.createColumn();
        } else if( columnId.equals( "p.lst.nbbo.ec" ) ) {
            return LastNbboColumn.createColumn();
        } else if( columnId.equals( "p.in.the.money" ) ) {
            return InTheMoneyColumn.createColumn();
        } else if( columnId.equals( "p.total.bfts" ) ) {
            return TotalBenefitsColumn.createColumn();
        } else if( columnId.equals( "p.opt.act" ) ) {
            return OptionActivityColumn.createColumn();
        } else if( columnId.equals( "pp.delta" ) ) {
            return GreekColumnBase.createSecondaryColumn( GreekColumn.GreekColumnType.DELTA );
        } else if( columnId.equals( "pp.theta" ) ) {
            return GreekColumnBase.createSecondaryColumn( GreekColumn.GreekColumnType.THETA );
        } else if( columnId.equals( "pp.gamma" ) ) {
            return GreekColumnBase.createSecondaryColumn( GreekColumn.GreekColumnType.GAMMA );
        } else if( columnId.equals( "pp.vega" ) ) {
            return GreekColumnBase.createSecondaryColumn( GreekColumn.GreekColumnType.VEGA );
        } else if( columnId.equals( "pp.bid.nbbo.ec" ) ) {
            return BidNbboColumn.createPairColumn();
        } else if( columnId.equals( "pp.ask.nbbo.ec" ) ) {
            return AskNbboColumn.createPairColumn();
        } else if( columnId.equals( "pp.lst.nbbo.ec" ) ) {
            // Among the nbbo pairs the factory name differs: this one calls createSecondaryColumn,
            // while the bid and ask pairs call createPairColumn.
            return LastNbboColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.in.the.money" ) ) {
            return InTheMoneyColumn.createSecondaryColumn();
        } else if( columnId.equals( "pp.total.bfts" ) ) {
            return TotalBenefitsColumn.createPairColumn();
        } else if( columnId.equals( "pp.opt.act" ) ) {
            return OptionActivityColumn.createPairColumn();
        } else if( columnId.equals( "oc.b" ) ) {
            // The "oc." ids call create() on app.optionchain classes; full names are required for
            // BidColumn and AskColumn, whose simple names already refer to portfolio.columns
            // imports.
            return app.optionchain.BidColumn.create();
        } else if( columnId.equals( "oc.a" ) ) {
            return app.optionchain.AskColumn.create();
        } else if( columnId.equals( "oc.l" ) ) {
            return app.optionchain.LastColumn.create();
        } else if( columnId.equals( "oc.delta" ) ) {
            // GreekColumn2.create takes the GreekColumnType enum from the imported
            // atws.shared.ui.table.GreekColumn, so all four Greek id groups depend on that one
            // enum.
            return app.optionchain.GreekColumn2.create(GreekColumn.GreekColumnType.DELTA);
        } else if( columnId.equals( "oc.theta" ) ) {
            return app.optionchain.GreekColumn2.create(GreekColumn.GreekColumnType.THETA);
        } else if( columnId.equals( "oc.gamma" ) ) {
            return app.optionchain.GreekColumn2.create(GreekColumn.GreekColumnType.GAMMA);
        } else if( columnId.equals( "oc.vega" ) ) {
            return app.optionchain.GreekColumn2.create(GreekColumn.GreekColumnType.VEGA);
        } else if( columnId.equals( "oc.time.val" ) ) {
            // This is the last explicit branch: a new id must be added before the fall-through to
            // the base class, and reusing an id listed earlier leaves the later branch
            // unreachable.
            return app.optionchain.OptionTimeValueColumn.create();
        }

        // Any id not matched above is resolved by TableLayoutRegistry. A branch above with the same
        // id text hides the base class's handling of that id.
        return super.getColumnById( columnId );
    }
}
