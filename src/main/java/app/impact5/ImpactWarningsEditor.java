/*
 * View holder for the impact warnings section. show and hide only toggle the root's visibility,
 * with hide also calling the base hide. setWarnings rebuilds the container with one inflated row
 * per warning message, and takeFocus moves input focus to a dedicated focus-taker view.
 */
package app.impact5;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;

import java.text.NumberFormat;
import java.util.List;

import app.flags.OrderPreviewModel;

import utils.NumberUtils;

public class ImpactWarningsEditor extends ImpactBaseViewHolder {
    public final View root;
    public final View focusTaker;
    public final LinearLayout warningsContainer;

    public ImpactWarningsEditor(View root) {
        super(root);
        this.root = root;
        focusTaker = root.findViewById(R.id.focus_taker);
        warningsContainer = root.findViewById(R.id.warnings_container);
    }

    public boolean isVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        super.hide();
        root.setVisibility(View.GONE);
    }

    @Override
    public NumberFormat createIntegerFormat() {
        NumberFormat format = NumberUtils.getNumberFormat();
        // Whole numbers only: fraction digits are capped at zero.
        format.setMaximumFractionDigits(0);
        return format;
    }

    @Override
    public void show(OrderPreviewModel.OrderPreviewInfo orderPreviewInfo) {
        root.setVisibility(View.VISIBLE);
    }

    @Override
    public void takeFocus() {
        focusTaker.requestFocus();
    }

    @Override
    public void setWarnings(List warnings) {
        // Old rows are removed first, so repeated calls replace the list instead of growing it.
        warningsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(warningsContainer.getContext());

        // Every element must be an OrderPreviewWarning, or the loop throws ClassCastException.
        for (OrderPreviewModel.OrderPreviewWarning warning : (List<OrderPreviewModel.OrderPreviewWarning>) warnings) {
            // Inflated without a parent, so the layout params set on the item's root are not
            // applied.
            View warningItem = inflater.inflate(R.layout.converter_impact_table_warning, null);
            TextView tv = warningItem.findViewById(R.id.text);
            tv.setText(warning.getMessage());

            warningsContainer.addView(warningItem);
        }
    }
}
