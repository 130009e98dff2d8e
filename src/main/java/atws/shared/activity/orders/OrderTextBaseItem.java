/*
 * Base class for order fields that only display text in a label view: the primary view id is 0,
 * the listener is the no-op one, and the field is set enabled at construction. The current value
 * is the label view's text, and parseValue always returns null, so typed text is never read back
 * as a value. showValue routes to setTextValue, which does nothing here and is meant for
 * subclasses.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public abstract class OrderTextBaseItem extends OrderFieldBase {
    public OrderTextBaseItem(Activity activity, View containerView, int displayId) {
        super(new FieldViewsBuilder()
                .setActivity(activity)
                .setView(containerView)
                .setPrimaryViewId(0)
                .setLabelViewId(displayId)
                .setCallbacks(OrderFieldBase.ValueListener.NO_OP));
        setEnabledState(true);
    }

    @Override
    public String formatValue(Object value) {
        return formatText((String) value);
    }

    @Override
    public String parseValue(String strValue) {
        return null;
    }

    public String formatText(String value) {
        return value;
    }

    @Override
    public String getCurrentValue() {
        // The value is read straight from the text view, so it is whatever text is currently
        // shown.
        return getTextView().getText().toString();
    }

    public void setTextValue(String value) {
    }

    @Override
    public void showValue(Object value) {
        setTextValue((String) value);
    }
}
