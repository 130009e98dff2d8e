package auth;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextColumn;

/** The single renderer of the carbon offsets layout (LayoutTypes): the whole row's text. */
public class CarbonOffsetsColumn extends TableColumn {

    public CarbonOffsetsColumn() {
        super(100, Gravity.START, R.id.column_0);
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        return new TextColumn.TextViewHolder(view);
    }
}
