/*
 * Table model for the option exercise list. The constructor installs an
 * OptionExerciseRequestParams, built from its own arguments, as the model's logic, and each
 * position record becomes an OptionExerciseListRow. handleUpdate returns false without acting on
 * its arguments. setFilterText hands a symbol filter to the installed logic.
 */
package atws.activity.exercise;

import atws.activity.portfolio.BasePortfolioFragment2;
import atws.shared.ui.table.TableLayoutRegistry;
import atws.shared.ui.table.ColumnLayout;

import app.items.PortfolioRowItem;

import portfolio.PositionRecord;

import uportfolio.PortfolioFilter;
import uportfolio.UPortfolioType;

public class OptionExerciseTableModel extends BasePortfolioFragment2 {

    public OptionExerciseTableModel(
            final OptionExerciseFragment2 notifier,
            final UPortfolioType portfolioType,
            final PortfolioFilter filter,
            boolean isPrimaryCurrencyAware,
            int sortColumn,
            int sortDirection,
            Integer positionUniquId,
            Integer floatingStart
    ) {
        super(notifier);
        // The logic is given this model and is installed in the constructor, so getLogic, used by
        // setFilterText, already has it afterwards.
        setLogic(
                new OptionExerciseRequestParams
                        (
                                this,
                                portfolioType,
                                filter,
                                isPrimaryCurrencyAware,
                                sortColumn,
                                sortDirection,
                                positionUniquId,
                                floatingStart
                        )
        );
    }

    @Override
    public boolean handleUpdate(PortfolioFilter filter,
                                boolean changeVisibility,
                                boolean ignoreChanges,
                                boolean quiet) {
        return false;
    }

    @Override
    public PortfolioRowItem createRow(PositionRecord positionRecord) {
        return new OptionExerciseListRow(positionRecord);
    }

    @Override
    public String getModelName() {
        return "OptionExerciseListTableModel";
    }

    public static ColumnLayout defaultColumns() {
        // The same layout that the list fragment's getColumnLayout and the request's getRows use.
        return TableLayoutRegistry.getOptionExpirationLayout();
    }

    public void setFilterText(String filter) {
        getLogic().selectSymbol(filter);
    }

}
