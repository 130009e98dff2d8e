/*
 * Drop-down order control whose items are looked up by their own text.
 */
package atws.shared.activity.orders;

import android.view.View;

import java.util.List;

public abstract class TextOrderControl extends OrderDropDownParamItem {

    public TextOrderControl(OrderPanelHost host, List orderComboItemsList, View container, int elementId, int errorLabelId, int
            dialogButtonId, OrderFieldBase.ValueListener callbacks) {
        super(host, orderComboItemsList, container, elementId, errorLabelId, dialogButtonId, callbacks);
    }

    @Override
    public String findValueByText(String text) {
        // Returns the text unchanged as the item value.
        return text;
    }
}
