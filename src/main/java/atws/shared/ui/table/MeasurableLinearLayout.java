/*
 * Keeps the width and height measure specs from each measure pass and exposes the width spec
 * through getWidthSpec; before the first pass both read Integer.MAX_VALUE.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MeasurableLinearLayout extends LinearLayout implements IdProvider {
    public int widthSpec = Integer.MAX_VALUE, heightSpec = Integer.MAX_VALUE;

    public MeasurableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public int getWidthSpec() {
        return widthSpec;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.widthSpec = widthMeasureSpec;
        this.heightSpec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
