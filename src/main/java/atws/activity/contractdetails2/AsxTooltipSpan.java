/*
 * A clickable text span whose tap opens the FAQ entry keyed "asx_variable_tick", whichever view
 * was tapped.
 */
package atws.activity.contractdetails2;

import android.text.style.ClickableSpan;
import android.view.View;

import atws.shared.util.FaqUtils;

public class AsxTooltipSpan extends ClickableSpan {
    @Override
    public void onClick(final View widget) {
        FaqUtils.openFaqWithResId("asx_variable_tick", 0);
    }
}
