/*
 * Binds a boolean order value to a SwitchCompat plus a separate clickable view that toggles it.
 * When the user presses the switch, the new value is stored and, unless notification is off,
 * reported through getRows().onChange. applyValue2 turns notification off while it writes a value,
 * so programmatic updates are not reported. Text values map to and from OrderEntryDataHolder's
 * TRUE_TEXT and FALSE_TEXT.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import text.StringUtils;

/**
 * Base class for a boolean order field presented by a switch.
 */
public abstract class OrderEntryBaseField extends OrderFieldBase {

    /**
     * Cleared by disableNotify around programmatic writes so the switch listener skips
     * getRows().onChange.
     */
    public boolean notifyEnabled = true;

    public final SwitchCompat switchView;

    public final View clickTarget;

    public OrderEntryBaseField(OrderEntryHost host, int containerId, int annotationTargetId, int switchViewId,
            int switchLabelId, ValueListener mainController) {

        // Looks up the container in the host by id and delegates.
        this(host, host.findViewById(containerId), annotationTargetId, switchViewId, switchLabelId, mainController);
    }

    public OrderEntryBaseField(OrderEntryHost host, View container, int annotationTargetId, int switchViewId,
            int switchLabelId, ValueListener mainController) {

        super(new FieldViewsBuilder().setActivity(host.getActivity()).setItems(new ArrayList()).setView(container)
                .setPrimaryViewId(switchViewId).setLabelViewId(switchLabelId).setCallbacks(mainController));

        switchView = (SwitchCompat) getContainer().findViewById(switchViewId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Acts only while the switch is pressed, so setChecked calls made while it is not
                // pressed, such as from showValue or setSwitchChecked, neither call setValue nor
                // notify.
                if (buttonView.isPressed()) {
                    setValue(isChecked);

                    if (notifyEnabled) {
                        getRows().onChange(OrderEntryBaseField.this, isChecked);
                    }
                }

            }
        });
        clickTarget = getContainer().findViewById(annotationTargetId);
        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the switch; the checked-change listener above decides whether this counts
                // as user input.
                switchView.setChecked(!switchView.isChecked());
            }
        });
    }

    public static boolean isNotifyEnabled(OrderEntryBaseField field) {
        return field.notifyEnabled;
    }

    public static SwitchCompat getSwitchView(OrderEntryBaseField field) {
        return field.switchView;
    }

    @Override
    public Boolean parseValue(String value) {
        // Matches the holder's texts ignoring case first; any other string goes to
        // Boolean.parseBoolean, which yields true only for "true" in any case and false otherwise,
        // null included.
        if (StringUtils.equalsIgnoreCase(value, OrderEntryDataHolder.TRUE_TEXT)) {
            return true;
        } else if (StringUtils.equalsIgnoreCase(value, OrderEntryDataHolder.FALSE_TEXT)) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    public String toText(Boolean value) {
        // Any value not equal to true by StringUtils.equal, such as false, gives FALSE_TEXT.
        return StringUtils.equal(true, value) ? OrderEntryDataHolder.TRUE_TEXT : OrderEntryDataHolder.FALSE_TEXT;
    }

    @Override
    public Boolean getCurrentValue() {
        return switchView.isChecked();
    }

    public void applyValue2(Object value) {
        disableNotify();

        if (value instanceof Boolean) {
            setValue((Boolean) value);
        } else {
            // Non-Boolean values are parsed from their string form; null gives false without
            // parsing.
            boolean setChecked = value != null && parseValue(value.toString());
            setValue(setChecked);
        }

        enableNotify();
    }

    public void setSwitchChecked(Boolean value) {
        // Unboxes the value, so null is not accepted here or in showValue.
        switchView.setChecked(value);
    }

    public void enableNotify() {
        this.notifyEnabled = true;
    }

    @Override
    public String formatValue(Object value) {
        return toText((Boolean) value);
    }

    public void disableNotify() {
        this.notifyEnabled = false;
    }

    @Override
    public void applyState() {
        // The switch and its click target are enabled only when the field is both editable and
        // enabled.
        boolean enabled = isEditable() && isEnabled();
        switchView.setEnabled(enabled);
        clickTarget.setEnabled(enabled);
    }

    @Override
    public void showValue(Object o) {
        setSwitchChecked((Boolean) o);
    }
}
