/*
 * Builds the main portfolio positions table. The constructor picks the forex or common portfolio
 * type, the impact or regular row layouts and the registry column layout. It then attaches one
 * subscription host as both the presenter and the model's host. Rows are mapped to integer view
 * types, and each type gets its own view holder and column layout. The data model is created from
 * persisted sorting settings and the viewport row count. A nested RowExpander creates the row
 * cells, passes the current key name to the model as search text after an expansion, and triggers
 * change notifications. Subclasses provide the subscription factory and the header text.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateHost;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.RecordRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableDataModel;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import app.resources2.ResourceStrings;
import model2.ColumnModelBase;
import cymerex.PartitionedRowHolder;
import app.sort.SortingModel;
import uportfolio.PortfolioFilter;
import uportfolio.UPortfolioType;

import java.util.List;

/**
 * Portfolio positions table with cash, header and expandable position rows.
 */
public abstract class PortfolioTable extends BasePortfolioTable {

    /**
     * When true, the model gets a viewport of one row instead of the controller's row count.
     */
    public static boolean singleRowMode;

    /**
     * Evaluated once at class initialization, choosing between the impact and regular cash row
     * layouts.
     */
    public static final int CASH_ROW_LAYOUT = AllowedFeatures.isImpactBuild() ? R.layout.impact_portfolio_cash_row : R.layout.portfolio_cash_row;

    public PortfolioTable(PortfolioView controller, PortfolioTableModel model) {
        super(controller, AppConfig.instance.isFxPortfolio() ?
                        UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON, model,
                AllowedFeatures.isImpactBuild() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row,
                -1,
                AllowedFeatures.isImpactBuild() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row,
                createColumns());
        
        // The controller's existing subscription is reused when present; otherwise the subclass
        // creates one for this model and the controller's key. The same host then serves as
        // presenter and model host, so both work from one subscription.
        PortfolioSubscriptionHost subscription = controller.getBasePortfolioSubscription();
        if (subscription == null) {
            subscription = subscriptionFor(getPortfolioModel(), controller.createSubscriptionKey());
        }
        setPresenter(subscription);
        ((PortfolioTableModel) getModel()).setSubscriptionHost(subscription);

        // RecyclerView only accepts a stable-ids change before any observer is registered, so it
        // is set here during construction.
        setHasStableIds(true);
        applySavedSort();
    }

    public static ColumnLayout createColumns() {
        return TableLayoutRegistry.getPortfolioLayout();
    }

    @Override
    public int getDefaultPadding() {
        return AllowedFeatures.isImpactBuild() ? ResourceStrings.getDimensionPixels(R.dimen.general_gap) : super.getDefaultPadding();
    }

    @Override
    public int getRowViewType(ColumnModelBase row) {
        return getRowType((PortfolioTableModel.PortfolioRow) row);
    }

    @Override
    public ColumnLayout getTableModelFor(int viewType) {
        // Cash rows, type 14, take the cash column layout from the registry; every other type uses
        // the superclass choice.
        if (viewType == 14) {
            return TableLayoutRegistry.getCashLayout(false);
        } else {
            return super.getTableModelFor(viewType);
        }
    }

    @Override
    public TableDataModel createDataModel(FixedColumnTableModelAdapter model) {
        PortfolioView controller = getController();
        PortfolioFilter sortType = PortfolioFilter.of(AppConfig.instance.getPortfolioSorting());
        boolean isAscending = AppConfig.instance.isPorfolioSortingAscending();
        boolean isAbsoluteSorting = AppConfig.instance.isPortfolioSortingAbs();
        // Sort field, direction and absolute-value flag are read from persisted AppConfig
        // settings. The adapter argument must be a PortfolioTable for the cast to succeed.
        return new PortfolioTableModel((PortfolioTable) model, BaseClient.getPortfolioType(), sortType, isAscending, isAbsoluteSorting, getViewportRowCount(controller), 0, null, null);
    }

    public static int getViewportRowCount(PortfolioView controller) {
        return singleRowMode ? 1 : controller.getViewportRowsCount();
    }

    @Override
    public int getExtraPadding() {
        return AllowedFeatures.isImpactBuild() ? ResourceStrings.getDimensionPixels(R.dimen.general_gap) : super.getExtraPadding();
    }

    @Override
    public RowExpander createExpandLogic() {
        return new RowAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The model's items are cleared after the superclass teardown has run.
        getPortfolioModel().clearItems();
    }

    @Override
    public SortingModel createSortModel(Context context) {
        return new SortingModel(context, this, false);
    }

    public abstract PortfolioSubscriptionHost subscriptionFor(PortfolioTableModel model, BaseSubscription.SubscriptionKey key);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Impact builds inflate the cash layout into a fixed-column holder with the cash column
        // layout, while regular builds use a plain row holder. Types 15 and 18 share the header
        // layout, but only type 15 gets the subclass header text and the currency conversion FAQ
        // string.
        if (viewType == 14) {
            if (AllowedFeatures.isImpactBuild()) {
                return createFixedRowHolder(inflateLayout(CASH_ROW_LAYOUT, parent), getTableModelFor(viewType), viewType);
            } else {
                return createRowViewHolder(parent, viewType, CASH_ROW_LAYOUT);
            }
        } else if (viewType == 15) {
            return createRowViewHolderWithFaq(parent, viewType, R.layout.portfolio_header_row, true, getHeaderText(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        } else if (viewType == 18) {
            return createRowViewHolderWithFaq(parent, viewType, R.layout.portfolio_header_row, true, null, 0);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public abstract String getHeaderText();

    // view types: 14 cash, 15 and 18 header rows, 13 tradable, 3 impact and 4 regular position rows
    public int getRowType(PortfolioTableModel.PortfolioRow row) {
        // The checks run in order, so a row with multiple values is a cash row even if it is also
        // future-like or expired. For example, a single-value row that is neither future-like nor
        // expired but is tradable gets 13.
        if (row.hasMultipleValues()) {
            return 14;
        } else if (row.isFutureLike()) {
            return 15;
        } else if (row.isExpired()) {
            return 18;
        } else if (row.isTradable()) {
            return 13;
        }
        return AllowedFeatures.isImpactBuild() ? 3 : 4;
    }

    public final PortfolioView getController() {
        return (PortfolioView) getUiHost();
    }

    public PortfolioTableModel getPortfolioModel() {
        return (PortfolioTableModel) getModel();
    }

    /** The fragment's bindTable binds the table to its model by reload (the model then loads); a bound table reloads its rows. */
    public void reload() {
        if (!isBound()) {
            super.reload();
        } else {
            getPortfolioModel().refresh();
        }
    }

    /**
     * Builds cells for each row type and reacts to expansion; it reads the presenter's
     * subscription state and calls back into the enclosing table.
     */
    private class RowAdapter extends RowExpander {
        @Override
        public StateHost getSubscription() {
            return PortfolioTable.this.getPresenter().getSubscriptionState();
        }

        @Override
        public ColumnCell createCellForRow(View v, final ColumnModelBase row) {
            return createHolder(v, (PortfolioTableModel.PortfolioRow) row);
        }

        public ColumnCell createHolder(View v, PortfolioTableModel.PortfolioRow row) {
            return new RecordRowHolder(v);
        }

        public void bindRow(PortfolioTableModel.PortfolioRow row) {
            PortfolioTable.this.showDetail(row);
        }

        @Override
        public ColumnCell createCell(View v, int rowType) {
            // Position rows of type 4 get a legs label, found through the parent view. The lookup
            // happens once, at creation, so v must already have a parent. bind shows the label
            // only when the row's expander record has a non-empty legs list.
            if (rowType == 4) {
                final View legsLabel = ((ViewGroup) v.getParent()).findViewById(R.id.legs_label);
                return new RecordRowHolder(v) {
                    @Override
                    public void bind(ColumnModelBase row) {
                        super.bind(row);
                        ExpanderRow lockRow = (ExpanderRow) row.getExpander();
                        boolean hasLegs = lockRow != null && !lockRow.getRecord().getLegsList().isEmpty();
                        BaseUIUtil.setVisibleOrGone(legsLabel, hasLegs);
                    }
                };
            } else if (rowType == 14 && !AllowedFeatures.isImpactBuild()) {
                return new PartitionedRowHolder(PortfolioTable.this.activity(), v);
            } else {
                return null;
            }
        }

        @Override
        public boolean expand(int position, List viewRange) {
            // After the base expansion, the model's search text is set to the current key name,
            // and the base result is returned unchanged.
            boolean ret = super.expand(position, viewRange);
            PortfolioTable.this.getPortfolioModel().setSearchText(getCurrentKeyName());
            return ret;
        }

        @Override
        public void onRowUpdated(ColumnModelBase row) {
            // An updated row is passed to the table's showDetail.
            bindRow((PortfolioTableModel.PortfolioRow) row);
        }

        @Override
        public void onExpansionChanged() {
            // Any change in expansion makes the whole table notify its listeners.
            PortfolioTable.this.notifyChange();
        }
    }

}
