/*
 * Column whose cell stretches the row's full_width_container to the display width in pixels and
 * binds no data, so the container keeps whatever content its layout gives it.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import model2.ColumnModelBase;

import resources.ViewIds;

public class FullWidthColumn extends TableColumn {

    @Override
    public ColumnCell createViewHolder(View v) {
        int width = BaseUIUtil.getDisplayMetricsFor(v.getContext()).widthPixels;
        View container = v.findViewById(ViewIds.full_width_container);
        if (container != null) {
            container.getLayoutParams().width = width;
        }
        return new ColumnCell(container) {
            @Override
            public void bind(ColumnModelBase model) {
            }
        };
    }

}
