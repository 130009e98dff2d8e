/*
 * Column whose cells bind nothing, leaving each row view as its layout inflated it; PlainHolder is
 * the empty cell it creates.
 */
package atws.shared.ui.table;

import android.view.View;

import model2.ColumnModelBase;

public class PlainColumn extends TableColumn {

    @Override
    public ColumnCell createViewHolder(View v) {
        return new PlainHolder(v);
    }

    public static class PlainHolder extends ColumnCell {
        public PlainHolder(View anchor) {
            super(anchor);
        }

        @Override
        public void bind(ColumnModelBase model) {
        }
    }
}
