/*
 * Shows three condition buttons in the given frame. When one is tapped, it asks the owning
 * OrderConditionsView to open its condition picker with a one-letter code for that button. It
 * joins the order-field framework with no label and a no-op value listener, and converts between
 * labels and PnlType through PnlType.fromLabel and getLabel. Shown values are routed to the
 * onItemSelected and onConditionChanged hooks, which do nothing here.
 */
package app.alerts2;

import android.view.View;

import app.alerts.PnlType;

import atws.shared.activity.orders.FieldViewsBuilder;
import atws.shared.activity.orders.OrderFieldBase;
import atws.shared.util.BaseUIUtil;

import resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ConditionSelector extends OrderFieldBase {
    public final View primaryButton;
    public final View secondaryButton;
    public final View tertiaryButton;
    public OrderConditionsView conditionsView;

    public ConditionSelector(OrderConditionsView view, ArrayList conditionList, View frameView, int layoutId) {
        super(new FieldViewsBuilder()
                .setActivity(view.getActivity())
                .setItems(conditionList)
                .setView(frameView)
                .setPrimaryViewId(layoutId)
                .setLabelViewId(-1)
                .setCallbacks(OrderFieldBase.ValueListener.NO_OP));

        conditionsView = view;
        // All three buttons share one listener, which tells them apart by identity: the tertiary
        // button sends "a", the secondary sends "o", and any other view (the primary button) sends
        // "n".
        View.OnClickListener clickCondition = new View.OnClickListener() {
            public void onClick(View view) {
                String pnlValue;

                if (view == ConditionSelector.getTertiaryButton(ConditionSelector.this)) {
                    pnlValue = "a";
                } else if (view == ConditionSelector.getSecondaryButton(ConditionSelector.this)) {
                    pnlValue = "o";
                } else {
                    pnlValue = "n";
                }

                ConditionSelector.showConditionFor(ConditionSelector.this, pnlValue);
            }
        };

        // The buttons are looked up after super(), so the frame must already hold all three ids; a
        // missing id would make the following setOnClickListener call throw.
        primaryButton = frameView.findViewById(ViewIds.U2);
        primaryButton.setOnClickListener(clickCondition);
        secondaryButton = frameView.findViewById(ViewIds.W2);
        secondaryButton.setOnClickListener(clickCondition);
        tertiaryButton = frameView.findViewById(ViewIds.V2);
        tertiaryButton.setOnClickListener(clickCondition);
    }

    public static View getTertiaryButton(ConditionSelector conditionSelector) {
        return conditionSelector.tertiaryButton;
    }

    public static View getSecondaryButton(ConditionSelector conditionSelector) {
        return conditionSelector.secondaryButton;
    }

    public static void showConditionFor(ConditionSelector conditionSelector, String pnlValue) {
        conditionSelector.openConditionSelect(pnlValue);
    }

    @Override
    public void applyValue(Object obj) {
    }

    /**
     * The primary button is shown alone when flag is true; otherwise it is hidden and the other
     * two are shown.
     */
    public void setButtonsVisible(boolean flag) {
        BaseUIUtil.setVisibleOrGone(primaryButton, flag);
        BaseUIUtil.setVisibleOrGone(secondaryButton, !flag);
        BaseUIUtil.setVisibleOrGone(tertiaryButton, !flag);
    }

    @Override
    public PnlType parseValue(String s) {
        return PnlType.fromLabel(s);
    }

    public String conditionLabel(PnlType cond) {
        return cond.getLabel();
    }

    @Override
    public PnlType getCurrentValue() {
        return null;
    }

    /**
     * Expects a PnlType; any other object fails the cast.
     */
    @Override
    public String formatValue(Object obj) {
        return conditionLabel((PnlType) obj);
    }

    public void setConditions(List list) {
    }

    public void onItemSelected(PnlType cond) {
    }

    @Override
    public void applyState() {}

    @Override
    public void showValue(Object obj) {
        onItemSelected((PnlType) obj);
    }

    public void onConditionChanged(PnlType cond) {
    }

    @Override
    public void displayValue(Object obj) {
        onConditionChanged((PnlType) obj);
    }

    /**
     * Being final, this cannot be overridden, so button taps always reach the conditions view's
     * picker.
     */
    public final void openConditionSelect(String pnlValue) {
        conditionsView.showConditionSelect(pnlValue);
    }
}
