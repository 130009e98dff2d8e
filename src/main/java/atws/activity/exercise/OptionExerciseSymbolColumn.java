/*
 * Portfolio instrument column for the option exercise table, with id oe.sy, the table_header_cell
 * header layout and the option_exercise_contract row layout. Every row view is held by a
 * PortfolioInstrumentColumn.PortfolioRowHolder.
 */
package atws.activity.exercise;

import android.view.View;

import atws.activity.portfolio.PortfolioInstrumentColumn;
import atws.app.R;
import atws.shared.ui.table.ColumnCell;

import app.resources2.ResourceStrings;

public class OptionExerciseSymbolColumn extends PortfolioInstrumentColumn {

    /**
     * Read from resources once, when the class is initialised, and shared by every column made
     * with the no-argument constructor.
     */
    public static final int symbolWidth = ResourceStrings.getInteger(R.integer.option_exercise_symbol_width_port);

    public OptionExerciseSymbolColumn() {
        this("oe.sy", symbolWidth, R.layout.table_header_cell, R.layout.option_exercise_contract);
    }

    public OptionExerciseSymbolColumn(String id, int width, int headerLayout, int rowLayout) {
        super(id, width, headerLayout, rowLayout);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new PortfolioInstrumentColumn.PortfolioRowHolder(view);
    }

}
