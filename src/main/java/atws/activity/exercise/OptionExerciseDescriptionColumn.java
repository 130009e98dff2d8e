/*
 * Shows each position's description text in a table column. The column makes one
 * DescriptionViewHolder per row view. bind fills that holder's TextView only when the row model is
 * a PortfolioItem that has details; other models are skipped without a trace, and rows without
 * details are logged and left as they were.
 */
package atws.activity.exercise;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;

import model2.ColumnModelBase;

import portfolio.PortfolioItem;

import text.StringUtils;

import utils.Logger2;

public class OptionExerciseDescriptionColumn extends TableColumn {

    public OptionExerciseDescriptionColumn() {
        super("no", Integer.MAX_VALUE, 3, R.id.description, new String[0]);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new DescriptionViewHolder(view);
    }

    public static class DescriptionViewHolder extends ColumnCell {

        public final TextView descriptionView;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
        }

        @Override
        public final void bind(ColumnModelBase columnModel) {
            if (!(columnModel instanceof PortfolioItem)) {
                return;
            }

            PortfolioItem model = (PortfolioItem) columnModel;

            // Without details the early return skips setText, so a reused cell keeps whatever text
            // it showed last.
            if (model.getDetails() == null) {
                Logger2.warning("no position for row: " + columnModel);
                return;
            }

            String description = model.getDescription();
            descriptionView.setText(StringUtils.notNull(description));
        }
    }

}
