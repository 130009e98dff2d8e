package options;

import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;

import resources.ViewIds;

/**
 * A row that shows a field's name (its label view) and value; the value may be hidden in privacy
 * mode.
 */
public class NameValueRow extends ClientHandler {

    public NameValueRow(View view, int valueTextId, PrivacyDisplayMode privacyDisplayMode) {
        super(view, valueTextId, privacyDisplayMode);
    }

    public void setValue(String value) {
        setValueText(value);
    }

    /** The colour of the field's name. */
    public void setTextColor(int color) {
        TextView label = BaseUIUtil.findTextView(getView(), ViewIds.label);
        if (label != null) {
            label.setTextColor(color);
        }
    }
}
