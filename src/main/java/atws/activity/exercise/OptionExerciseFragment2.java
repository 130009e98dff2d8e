/*
 * Table adapter listing option positions for exercise, built on the shared portfolio table with
 * the OPTION_EXERCISE type and with layouts and padding chosen by whether this is an impact build.
 * The constructor ties the presenter subscription and the table's OptionExerciseTableModel to each
 * other. getRowType maps each row to a view type. Section rows (16) get their own layout and a
 * SectionRowViewHolder showing the long or short positions title, while other rows use the base
 * cells. The inner OptionExerciseAdapter row expander updates the model's filter on expand, opens
 * details when a row updates, and shows the legs label only for contracts with legs.
 */
package atws.activity.exercise;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.portfolio.BasePortfolioAdapter;
import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.BasePortfolioTable;
import atws.activity.portfolio.BaseRegularPortfolioFragment;
import atws.app.R;
import atws.shared.activity.base.StateHost;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.ExpanderRow;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.RecordRowHolder;
import atws.shared.ui.table.RowExpander;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataModel;
import atws.shared.ui.table.UiHost;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import app.resources2.ResourceStrings;

import model2.ColumnModelBase;

import java.util.ArrayList;
import java.util.List;

import uportfolio.PortfolioViewMode;
import uportfolio.UPortfolioType;

public class OptionExerciseFragment2 extends BasePortfolioTable {
    public OptionExerciseFragment2(UiHost activity, BasePortfolioFragmentSubscription subscription, OptionExerciseTableModel defaultModel) {
        super(activity, UPortfolioType.OPTION_EXERCISE, defaultModel,
                AllowedFeatures.isImpactBuild() ? R.layout.impact_portfolio_row : R.layout.option_exercise_list_row,
                -1, AllowedFeatures.isImpactBuild() ? R.layout.impact_table_header_row : R.layout.table_header_row,
                OptionExerciseTableModel.defaultColumns());
        // getOptionExerciseModel() casts the model built by the super constructor, so this wiring only works
        // after super(). The subscription gets the model, is set as presenter, then becomes the
        // model's host.
        subscription.setPortfolioSubscription(getOptionExerciseModel());
        setPresenter(subscription);
        getOptionExerciseModel().setSubscriptionHost(subscription);
        // Stable ids let the RecyclerView match items across data changes by id rather than by
        // position.
        setHasStableIds(true);
    }


    /**
     * Header cell for a section row with a single title text; it turns off the fixed-column
     * behaviour of its row layout.
     */
    public static class SectionRowViewHolder extends ColumnCell {

        /**
         * Titles are resolved once, when the class is initialised, through ResourceStrings.
         */
        public static final String LONG_POSITIONS_TITLE = ResourceStrings.getString(R.string.LONG_POSITIONS);
        public static final String SHORT_POSITIONS_TITLE = ResourceStrings.getString(R.string.SHORT_POSITIONS);

        public final TextView sectionName;

        public SectionRowViewHolder(View itemView) {
            super(itemView);
            sectionName = itemView.findViewById(R.id.option_exercise_section_name);
            ((FixedColumnRowLayout) itemView.findViewById(R.id.option_exercise_section_row)).setFixedColumnEnabled(false);
        }


        @Override
        public void bind(ColumnModelBase record) {
            if (record instanceof OptionExerciseListRow) {
                OptionExerciseListRow optionExerciseListRow = (OptionExerciseListRow) record;
                OptionExerciseListSectionRowType sectionType = optionExerciseListRow.getSectionType();
                // LONG_POSITIONS_SECTION gets the long title, SHORT_POSITIONS_SECTION the short
                // title, and any other section type an empty text. Records of other classes leave
                // the text unchanged.
                sectionName.setText(
                        (sectionType == OptionExerciseListSectionRowType.LONG_POSITIONS_SECTION)
                                ? LONG_POSITIONS_TITLE
                                : (sectionType == OptionExerciseListSectionRowType.SHORT_POSITIONS_SECTION)
                                    ? SHORT_POSITIONS_TITLE
                                    : ""
                );
            }
        }
    }

    /**
     * Row expander for this table; each hook reaches the enclosing table's model, presenter or
     * detail view.
     */
    public class OptionExerciseAdapter extends RowExpander {

        @Override
        public boolean expand(int position, List rows) {
            // The base expansion runs first, and only its result is returned. The model's filter
            // text is then set to the current key name whether or not expansion happened.
            boolean expand = super.expand(position, rows);
            getOptionExerciseModel().setFilterText(getCurrentKeyName());
            return expand;
        }

        @Override
        public void onRowUpdated(ColumnModelBase record) {
            // Every row update is handled like a click and opens the row's detail. The record must
            // be an OptionExerciseListRow.
            onRowClicked((OptionExerciseListRow) record);
        }

        @Override
        public void onExpansionChanged() {
            // Any expansion change triggers a table-wide notifyChange.
            notifyChange();
        }

        @Override
        public StateHost getSubscription() {
            return getPresenter().getSubscriptionState();
        }

        @Override
        public ColumnCell createCellForRow(View view, ColumnModelBase record) {
            OptionExerciseListRow r = ((OptionExerciseListRow) record);
            return createBaseRowHolder(view, r);
        }

        /**
         * Each row gets a RecordRowHolder constructed with true; subclasses can override this to
         * supply another holder.
         */
        public ColumnCell createBaseRowHolder(View view, OptionExerciseListRow record) {
            return new RecordRowHolder(view, true);
        }

        @Override
        public ColumnCell createCell(View view, int vType) {
            // The legs label is found in the cell view's parent once, when the cell is created, so
            // the view must already have a ViewGroup parent.
            View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
            return new RecordRowHolder(view, true) {
                @Override
                public void bind(ColumnModelBase record) {
                    super.bind(record);
                    ExpanderRow expanderRow = (ExpanderRow) record.getExpander();
                    // The label shows only when the record has an expander row whose contract
                    // details have legs; otherwise it is gone, including when there is no
                    // expander.
                    boolean isExpandable = expanderRow != null && expanderRow.getRecord().getContractDetails().hasLegs();
                    BaseUIUtil.setVisibleOrGone(legsLabel, isExpandable);
                }
            };
        }

        public void onRowClicked(OptionExerciseListRow record) {
            showDetail(record);
        }
    }

    @Override
    public int getDefaultPadding() {
        // Impact builds use the general_gap dimension; other builds keep the base padding.
        return AllowedFeatures.isImpactBuild()
                ? ResourceStrings.getDimensionPixels(R.dimen.general_gap)
                : super.getDefaultPadding();
    }

    @Override
    public int getRowViewType(ColumnModelBase row) {
        // Every row in this table is expected to be an OptionExerciseListRow.
        OptionExerciseListRow option_exercise_list_row = (OptionExerciseListRow) row;
        return getRowType(option_exercise_list_row);
    }

    @Override
    public int getExtraPadding() {
        return AllowedFeatures.isImpactBuild()
                ? ResourceStrings.getDimensionPixels(R.dimen.general_gap)
                : super.getExtraPadding();
    }

    @Override
    public boolean matches(TableColumn optionExerciseListColumnBase, Boolean aBoolean, boolean isPrevious, boolean force) {
        // The column, flag and force arguments are ignored. Each call reloads and notifies, then
        // reports a match.
        reloadAndNotify();
        return true;
    }

    @Override
    public TableDataModel createDataModel(FixedColumnTableModelAdapter atable) {
        // Requires atable to be an OptionExerciseFragment2 and getUiHost() a
        // BaseRegularPortfolioFragment. Impact builds use IMPACT mode and pass false for the
        // boolean flag.
        return new OptionExerciseTableModel(
                (OptionExerciseFragment2) atable,
                UPortfolioType.OPTION_EXERCISE,
                AllowedFeatures.isImpactBuild() ? PortfolioViewMode.IMPACT : PortfolioViewMode.DEFAULT,
                !AllowedFeatures.isImpactBuild(),
                ((BaseRegularPortfolioFragment) getUiHost()).getViewportRowsCount(),
                0,
                null,
                null);
    }

    @Override
    public RowExpander createExpandLogic() {
        return new OptionExerciseAdapter();
    }

    @Override
    public RecyclerView.ViewHolder wrapFooterView(View footerView) {
        return new BasePortfolioAdapter.PortfolioFooterHolder(footerView, false);
    }

    @Override
    public List createFixedCells(boolean impact, View view, ColumnLayout columns, int viewType) {
        // Only section rows (view type 16) get their own cell list, a single SectionRowViewHolder;
        // all other types use the base cells.
        if (viewType != 16) {
            return super.createFixedCells(impact, view, columns, viewType);
        }
        return buildRowList(view, viewType, new SectionRowViewHolder(view));
    }

    private List buildRowList(View view, int viewType, ColumnCell columnCell) {
        // The cell is bound to the view before it is wrapped in a one-element list.
        bindCell(view, viewType, columnCell);
        List list = new ArrayList();
        list.add(columnCell);
        return list;
    }

    @Override
    public void reload() {
        // The base reload runs first, then the model's own refresh2.
        super.reload();
        getOptionExerciseModel().refresh2();
    }

    public final RecyclerView.ViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        // Section rows inflate the section layout instead of the regular row layout.
        return createRowViewHolder(parent, viewType, R.layout.option_exercise_list_section_row);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 16 matches what getRowType returns for section rows; all other types go through the
        // base holders.
        if (viewType == 16) {
            return createSectionViewHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    // View types: 16 for section headers, 4 for enabled rows, 3 otherwise
    public int getRowType(OptionExerciseListRow row) {
        if (row.hasSectionType()) {
            return 16;
        }

        if (row.isRowEnabled()) {
            return 4;
        }
        return 3;
    }

    public OptionExerciseTableModel getOptionExerciseModel() {
        // The cast holds only while the table's model is the OptionExerciseTableModel from
        // createDataModel.
        return (OptionExerciseTableModel) getModel();
    }
}
