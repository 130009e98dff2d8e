/*
 * An attach control with two states, controls displayed or hidden. Each click on the anchor flips
 * the state and reports the new state to the listener. applyStatus is the single place that sets
 * controlsShown, and it locks the control whenever the controls are hidden. setValue, setDisplayed
 * and toggleDisplayState all go through it, while setValid can only clear the flag.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.AttachOrderDisplayStatus;
import orders.OrderRulesType;

public abstract class AttachToggleController extends AttachController {

    public boolean controlsShown;

    /**
     * The two fixed statuses handed out by getCurrentValue and used by the toggle. Neither carries
     * a second value.
     */
    public AttachOrderDisplayStatus hiddenStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS, null);
    public AttachOrderDisplayStatus displayedStatus = new AttachOrderDisplayStatus(AttachOrderDisplayStatus.Status.DISPLAYED_CONTROLS, null);

    public AttachToggleController(
            View anchor, Activity context, OrderFieldBase.ValueListener callbacks, OrderDropDownParamItem drop) {
        super(anchor, context, callbacks, drop);

        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFromClick(AttachToggleController.this);
            }
        });
    }

    public static void toggleFromClick(AttachToggleController controller) {
        controller.toggleDisplayState();
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isAllowed(OrderRulesType type) {
        // Not allowed when the rules type is a price-cap change.
        return !OrderRulesType.priceCapChange(type);
    }

    public final void toggleDisplayState() {
        // The new state is reported after it is applied. For example, when controls are shown,
        // hiddenStatus is applied and the listener receives false.
        applyStatus(controlsShown ? hiddenStatus : displayedStatus);
        listener.onChange(this, controlsShown);
    }

    @Override
    public AttachOrderDisplayStatus getCurrentValue() {
        return controlsShown ? displayedStatus : hiddenStatus;
    }

    public boolean isDisplayed() {
        return controlsShown;
    }

    public void applyStatus(AttachOrderDisplayStatus status) {
        if (status != null) {
            // Any status other than HIDDEN_CONTROLS counts as displayed, and a null status counts
            // as hidden.
            switch (status.getStatus()) {
                case HIDDEN_CONTROLS:
                    controlsShown = false;
                    break;
                default:
                    controlsShown = true;
                    break;
            }
        } else {
            controlsShown = false;
        }
        setLocked(!controlsShown);
    }

    public void setDisplayed(boolean displayed) {
        applyStatus(displayed ? displayedStatus : hiddenStatus);
    }

    @Override
    public void setValid(boolean success) {
        super.setValid(success);
        // A successful validation hides the controls, and a failed one keeps the current state.
        // Unlike applyStatus, this does not change the lock.
        controlsShown = !success & controlsShown;
    }

    @Override
    public void setValue(Object value) {
        // A value that is not an AttachOrderDisplayStatus throws ClassCastException, and null
        // hides the controls.
        applyStatus((AttachOrderDisplayStatus) value);
    }
}
