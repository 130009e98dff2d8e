/*
 * A text view whose every constructor fills in the formatted impact brand label from string
 * resources and hides the view in debug builds.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import resources.StringIds;

import app.resources2.ResourceStrings;

import control.ConnectionController;

public class ImpactBrandLabelView extends AppCompatTextView {

    public ImpactBrandLabelView(Context context) {
        super(context);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so the text and visibility are the same however the view
     * is created.
     */
    private void init() {
        setText(ResourceStrings.format(StringIds.impact_brand_label, "${mobileTws}", "${companyNameLong}"));
        setVisibility(ConnectionController.isDebugBuild() ? GONE : VISIBLE);
    }
}
