/*
 * Drop-down order field for choosing a decision maker, built over an initially empty item list.
 * Its value comes from the order record's duration when that is a String, looked up through
 * DecisionMakers.INSTANCE; otherwise it comes from the shared DecisionMakers selection. The
 * adapter draws rows of the DECISION_MAKER type as a learn-more button that calls the host's
 * onDecisionMakerSelected, and draws every other row the default way. onUpdate passes true to
 * setLocked whenever the shared decision-maker list is not empty.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

import orders.DecisionMakers;
import orders.OrderFields;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import utils.Logger2;

public abstract class DecisionMakerParam extends OrderDropDownParamItem {

    /**
     * An option with an empty ID whose name is the localized "none" text.
     */
    public static final DecisionMakers.DecisionMaker EMPTY_OPTION = new DecisionMakers.DecisionMaker("", ResourceStrings.getString(StringIds.decision_maker_none));

    public DecisionMakerParam(OrderPanelHost host, View subscription, OrderFieldBase.ValueListener listener) {
        // Starts with an empty list and binds the decision-maker container, label and value views.
        super(host, new ArrayList<>(), subscription, ViewIds.decision_maker_container, ViewIds.decision_maker_label, ViewIds.decision_maker_value, listener);
    }

    @Override
    public void applyValue(Object orderRecord) {
        // The duration field is the source read here. When it is a String, it is handed to
        // parseValue as a decision-maker key.
        Object duration = ((OrderFields) orderRecord).getDuration();
        if (duration instanceof String) {
            setValue(parseValue((String) duration));
        } else {
            DecisionMakers decisionMakers = DecisionMakers.INSTANCE;
            List<DecisionMakers.DecisionMaker> dms = decisionMakers.getDecisionMakers();
            DecisionMakers.DecisionMaker selected = decisionMakers.getSelected();
            // With no decision makers the value is left untouched. A null or default selection
            // shows DecisionMakers.NONE.
            if (!dms.isEmpty()) {
                if (DecisionMakers.DecisionMaker.isNullOrDefault(selected)) {
                    setValue(DecisionMakers.NONE);
                } else {
                    setValue(selected);
                }
            }
        }
    }

    @Override
    public String formatValue(Object value) {
        // The value must be a DecisionMaker or null; toDisplayString turns null into null text.
        return toDisplayString((DecisionMakers.DecisionMaker) value);
    }

    @Override
    public AbstractDropDownController.DropDownAdapter createAdapter(Activity activity, List tokens, AbstractDropDownController controller) {
        return new DecisionMakerAdapter(activity, LayoutIds.decision_maker_dropdown_item, tokens, controller);
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // The locked flag follows the shared list: a non-empty list gives true, and an empty one
        // gives false.
        setLocked(!Logger2.isEmpty(DecisionMakers.INSTANCE.getDecisionMakers()));
    }

    @Override
    public DecisionMakers.DecisionMaker findValueByText(String text) {
        // The text is ignored, so every lookup by text yields DecisionMakers.NONE.
        return DecisionMakers.NONE;
    }

    @Override
    public DecisionMakers.DecisionMaker parseValue(String value) {
        // The result for an unknown value is whatever findDecisionMaker returns.
        return DecisionMakers.INSTANCE.findDecisionMaker(value);
    }

    public String toDisplayString(DecisionMakers.DecisionMaker value) {
        return value != null ? value.getName() : null;
    }

    public static class DecisionMakerAdapter extends AbstractDropDownController.DropDownAdapter {

        public DecisionMakerAdapter(Context context, final int resource, List tokens, AbstractDropDownController controller) {
            super(context, resource, tokens, controller);
        }

        @Override
        public String getItemText(int position) {
            // Rows of the DECISION_MAKER type get a fixed label, not the text of the item at that
            // position.
            int row = getItemViewType(position);
            if (row == DropDownRowType.DECISION_MAKER.id()) {
                return DropDownRowType.DECISION_MAKER.displayString();
            }

            return super.getItemText(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == DropDownRowType.DECISION_MAKER.id()) {
                View rowView = convertView;
                if (rowView == null) {
                    // A recycled convertView is reused; a new row is inflated only when none is
                    // given.
                    rowView = getInflater().inflate(LayoutIds.decision_maker_learn_more_item, null);
                }
                TextView learnMoreButton = (TextView) rowView.findViewById(ViewIds.decision_maker_learn_more);
                learnMoreButton.setText(getItemText(position));
                // The listener is set again on every bind, and a tap notifies the host instead of
                // selecting an item.
                learnMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHost().onDecisionMakerSelected();
                    }
                });

                return rowView;
            }
            return super.getView(position, convertView, parent);
        }
    }
}
