/*
 * Shows and edits the legs of a combo order: it keeps one QuantityRowView per ComboLeg in a map,
 * adds or removes rows so they match the LegSet that the OptionChainHost holds, and shows the
 * LegSet's net price with a credit or debit tip. The LegSet listener drives refresh whenever legs
 * change; refresh syncs rows, the add button, the left and right buttons and the net price. Each
 * row calls back updateNetPrice when its quantity or side changes.
 */
package app.combo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainHost;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.util.BaseUIUtil;

import combo.ComboLeg;
import request.LegSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import utils.Logger2;
import utils.NumberUtils;

public class ComboLegsPanel implements ChartPriceSelectSubscription {

    /**
     * Maps each ComboLeg to its QuantityRowView; keys are compared with the legs list via
     * contains, so leg equality decides whether a row is reused.
     */
    public final Map legViews = new HashMap();
    public final Context context;
    public final View rootView;
    public final TextView netPriceText;
    public final ViewGroup legContainer;
    public final Button addLegButton;
    public final View leftButton;
    public final View rightButton;
    public final View creditTip;
    public final View debitTip;
    public final View legsSection;
    public OptionChainHost comboSubscription;

    // UI state variables
    public boolean editable = false;

    /**
     * This listener is used for all legs to notify us of updates.
     */
    public final LegSet.Listener modelListener = new LegSet.Listener() {
        // Leg count seen at the previous change, used to tell additions from removals.
        public int lastSize = 0;

        @Override
        public void onChanged() {
            int c = 0;
            LegSet model = getModel();
            if (model != null) {
                c = model.getLegs().size();
            }
            boolean greaterThanOne = c > 1;
            // Passes true only when the count grew; for example going from 2 to 3 legs gives added
            // true, going from 3 to 2 gives false.
            refresh(c > lastSize);
            lastSize = c;
            leftButton.setEnabled(greaterThanOne);
            rightButton.setEnabled(greaterThanOne);
        }
    };

    public ComboLegsPanel(View view, View leftButton, View rightButton, OptionChainHost subscription) {
        context = view.getContext();
        comboSubscription = subscription;
        rootView = view;
        legContainer = (ViewGroup) view.findViewById(ViewIds.leg_container);
        netPriceText = (TextView) view.findViewById(ViewIds.net_price);
        creditTip = view.findViewById(ViewIds.credit_tip);
        debitTip = view.findViewById(ViewIds.debit_tip);
        addLegButton = (Button) view.findViewById(ViewIds.add_leg_button);
        legsSection = view.findViewById(ViewIds.legs_section);
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        addLegButton.setText(comboSubscription.isRefreshing()
                ? StringIds.add_leg_refreshing
                : StringIds.add_leg);
        addLegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionChainRow row = comboSubscription.getOptionChainRow();
                comboSubscription.addLeg(row.getSide(false), null, null, false);
            }
        });
        // The listener is set only if a LegSet already exists when the panel is built.
        LegSet model = getModel();
        if (model != null) {
            model.setListener(modelListener);
        }
        refresh(false);
    }

    public final LegSet getModel() {
        return comboSubscription != null ? comboSubscription.getLegSet() : null;
    }

    @Override
    public void updateNetPrice() {
        LegSet model = getModel();
        if (model != null) {
            double netPrice = model.getNetPrice();
            // Invalid prices show as "-" but still reach updateDebitCreditTip.
            netPriceText.setText(!Logger2.isInvalid(netPrice) ? NumberUtils.format(netPrice, 2) : "-");
            updateDebitCreditTip(netPrice);
        }
    }

    public final void updateDebitCreditTip(Double netPrice) {
        // The tip is computed for a buy side ('B'); at most one of the credit and debit tips stays
        // visible, and both are gone for any other result.
        BaseUIUtil.DebitCreditTip debitCreditTip = BaseUIUtil.getDebitCreditTip('B', netPrice);
        BaseUIUtil.setVisibleOrGone(creditTip, debitCreditTip == BaseUIUtil.DebitCreditTip.CREDIT);
        BaseUIUtil.setVisibleOrGone(debitTip, debitCreditTip == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    public void clear() {
        legContainer.removeAllViewsInLayout();
        LegSet model = getModel();
        if (model != null) {
            LegSet.PriceModel priceModel = model.getPriceModel();
            if (priceModel != null) {
                // Zeroes the price model and drops the listener, so leg changes no longer refresh
                // this panel after clear.
                priceModel.setValue(0);
            }
            model.setListener(null);
        }
    }

    public void refresh(boolean added) {
        LegSet model = getModel();
        List legs = null;
        if (model != null) {
            legs = model.getLegs();
        }
        updateAddButton(legs);

        // Without a LegSet only the add button is updated; rows and net price stay as they are.
        if (legs == null) {
            return;
        }

        updateLegs(legs);
        comboSubscription.getLegSet().setLegCount(legs.size());

        // Refreshing is set only when a leg was added and the host has not finished loading.
        if (added && comboSubscription != null && !comboSubscription.isLoaded()) {
            comboSubscription.setRefreshing(added);
        }

        leftButton.setEnabled(legs.size() > 1);
        rightButton.setEnabled(legs.size() > 1);
        updateNetPrice();
    }

    public final void updateAddButton(List legs) {
        if (legs != null) {
            // The add button shows only while the host is visible and enabled, there are fewer
            // than 6 legs and no leg's contract is read-only; with 5 editable legs it shows, with
            // 6 it is gone.
            boolean enableAdd = comboSubscription.isVisible() && comboSubscription.isEnabled() && legs.size() < 6;
            if (enableAdd) {
                for (Iterator i = legs.iterator(); i.hasNext(); ) {
                    ComboLeg order = (ComboLeg) i.next();
                    if (order.getContract().isReadOnly()) {
                        enableAdd = false;
                    }
                }
            }
            BaseUIUtil.setVisibleOrGone(addLegButton, enableAdd);
        } else {
            BaseUIUtil.setVisibleOrGone(addLegButton, comboSubscription.isVisible() && comboSubscription.isEnabled());
        }
        addLegButton.requestLayout();
    }

    public void setEditable(boolean b) {
        editable = b;
        for (Iterator i = legViews.keySet().iterator(); i.hasNext(); ) {
            ComboLeg key = (ComboLeg) i.next();
            QuantityRowView quantityRow = (QuantityRowView) legViews.get(key);
            quantityRow.setLegsVisible(b);
        }
    }

    public final void updateLegs(List legs) {
        updateAddButton(legs);

        // Stale keys are gathered first and removed in a second pass, because removing from
        // legViews while iterating its keySet would throw ConcurrentModificationException.
        List unused = new ArrayList();
        for (Iterator i = legViews.keySet().iterator(); i.hasNext(); ) {
            ComboLeg key = (ComboLeg) i.next();
            if (!legs.contains(key)) {
                unused.add(key);
            }
        }
        for (Iterator i = unused.iterator(); i.hasNext(); ) {
            ComboLeg key = (ComboLeg) i.next();
            QuantityRowView view = (QuantityRowView) legViews.remove(key);
            // Clearing the order makes the detached row ignore later spinner selections and combo
            // updates.
            view.clearOrder();
            legContainer.removeView(view.getRootView());
        }

        for (Iterator i = legs.iterator(); i.hasNext(); ) {
            ComboLeg key = (ComboLeg) i.next();
            QuantityRowView view = (QuantityRowView) legViews.get(key);
            if (view == null) {
                // Inflated with attachToRoot false so the new row can be stored and then added
                // explicitly below.
                View subview = LayoutInflater.from(context).inflate(
                        LayoutIds.quantity_row, legContainer, false);
                view = new QuantityRowView(subview, this, key);
                legViews.put(key, view);
                legContainer.addView(subview);
            }
            view.refresh();
            view.setLegsVisible(editable);
        }
        BaseUIUtil.setVisibleOrGone(legsSection, !legs.isEmpty());
        // Asks the panel's parent, not the panel, to lay out again so a changed row count resizes
        // the surrounding layout.
        rootView.getParent().requestLayout();
    }
}
