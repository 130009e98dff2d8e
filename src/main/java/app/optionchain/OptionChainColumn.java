/*
 * Base for the option chain's side columns. Subclasses build their cells through createHolder. The
 * table's generic createViewHolder path falls back to a put-side holder whose color mapper returns
 * 0.
 */
package app.optionchain;

import android.view.View;

import atws.shared.ui.table.ColumnCell;
import atws.shared.ui.table.RecordTextColumn2;

import app.combo.ui.IndexMapper;

public abstract class OptionChainColumn extends RecordTextColumn2 {
    public OptionChainColumn(String bundleName, int weight, int hAlign, int hPadding, String... headers) {
        super(bundleName, weight, hAlign, hPadding, headers);
    }

    public abstract ColumnCell createHolder(View view, boolean isCall, IndexMapper indexMapper);

    /** A column's own settings, applied from its constructor; none by default. */
    public void configure() {
    }

    @Override
    public ColumnCell createViewHolder(View view) {
        // Passing false for isCall means a holder made this way reads the put half of the row.
        return createHolder(view, false, new IndexMapper() {
            @Override
            public int map(int stateColor) {
                return 0;
            }
        });
    }
}
