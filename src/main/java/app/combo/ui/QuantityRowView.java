/*
 * Renders and edits one combo leg: a buy/sell toggle, a quantity spinner and labels for side,
 * exchange, trading class, description and the ask-by-bid quote of the leg's contract. Edits to
 * side or quantity are written into the ComboLeg, pushed to the LegSet of the combo host found
 * through NavigationHub, and reported to the callback so the net price is recalculated. The owner
 * calls refresh to redraw from the leg, setLegsVisible to switch between the single-row and
 * multi-row layouts, and clearOrder once the row is removed.
 */
package app.combo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import atws.shared.activity.combo.OptionChainHost;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.BaseUIUtil;

import app.navigation.NavigationHub;

import combo.ComboLeg;
import combo.LegContract;

import control.Side;

import res.DimenIds;
import res.ViewIds;

import text.StringUtils;

public class QuantityRowView {

    public final View rootView;
    public final CheckedTextView sideToggle;
    public final TextView quantityText;
    public final int buyColor;
    public final int sellColor;
    public final TextView sideLabel;
    public final ImageButton editButton;
    public final ImageButton deleteButton;
    public final ChartPriceSelectSubscription callback;
    /**
     * Set to null by clearOrder; the spinner listener and updateCombo then do nothing.
     */
    public ComboLeg order;
    public final TwsSpinnerEditor quantitySpinner;
    public final TextView bidLabel;
    public final TextView askLabel;
    public final TextView totalLabel;
    public final TextView exchangeLabel;
    public final TextView comboLabel;
    public final TextView legCountLabel;
    public final View singleRow;
    public final View multiRow;
    public final TextView tradingClassLabel;

    public final TwsSpinnerEditor.OnItemSelectedListener selectionListener = new TwsSpinnerEditor.OnItemSelectedListener() {
        @Override
        public void onItemSelected(TwsSpinnerEditor spinner, int position) {
            if (order != null) {
                // The spinner's selection is cast to Integer and written straight into the leg's
                // quantity before the text and combo are updated.
                Integer value = (Integer) spinner.getSelection();
                order.setQuantity(value);
                quantityText.setText(value.toString());
                updateCombo();
            }
        }
    };

    public QuantityRowView(final View rootView, final ChartPriceSelectSubscription callback, ComboLeg order) {
        this.order = order;
        this.rootView = rootView;
        this.callback = callback;

        singleRow = rootView.findViewById(ViewIds.single_row);
        multiRow = rootView.findViewById(ViewIds.multi_row);
        sideToggle = (CheckedTextView) rootView.findViewById(ViewIds.side_toggle);
        // Measures the toggle with each side's name and keeps the wider width, so the toggle does
        // not resize when flipped; if the buy text measures 40 px and the sell text 48 px, the
        // width becomes 48. The sell name left in the toggle is replaced by refresh.
        sideToggle.setText(Side.BUY.getName());
        sideToggle.measure(0, 0);
        int width = sideToggle.getMeasuredWidth();
        sideToggle.setText(Side.SELL.getName());
        sideToggle.measure(0, 0);
        sideToggle.setWidth((sideToggle.getMeasuredWidth() > width) ? sideToggle.getMeasuredWidth() : width);
        sideToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click flips the checked state by hand and then derives the side from it in
                // updateSide.
                sideToggle.setChecked(!sideToggle.isChecked());
                updateSide();
            }
        });

        quantitySpinner = (TwsSpinnerEditor) rootView.findViewById(ViewIds.quantity_spinner);
        quantitySpinner.setAdapter(new QuantityAdapter(rootView.getContext(), true, 1));
        // The leg's quantity seeds both the spinner selection and the read-only quantity text.
        String quantity = Integer.toString(order.getQuantity());
        quantitySpinner.setSelection(quantity);
        quantitySpinner.setOnItemSelectedListener(selectionListener);

        quantityText = (TextView) rootView.findViewById(ViewIds.quantity_text);
        quantityText.setText(quantity);

        bidLabel = (TextView) rootView.findViewById(ViewIds.bid_label);
        askLabel = (TextView) rootView.findViewById(ViewIds.ask_label);
        totalLabel = (TextView) rootView.findViewById(ViewIds.total_label);
        sideLabel = (TextView) rootView.findViewById(ViewIds.side_label);
        exchangeLabel = (TextView) rootView.findViewById(ViewIds.exchange_label);
        tradingClassLabel = (TextView) rootView.findViewById(ViewIds.trading_class_label);
        legCountLabel = (TextView) rootView.findViewById(ViewIds.leg_count_label);
        comboLabel = (TextView) rootView.findViewById(ViewIds.combo_label);
        editButton = (ImageButton) rootView.findViewById(ViewIds.edit_button);
        deleteButton = (ImageButton) rootView.findViewById(ViewIds.delete_button);

        // The same listener is set on the edit button, the combo label and the delete button; the
        // last two are assumed present whenever the edit button is.
        if (editButton != null) {
            View.OnClickListener editListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OptionChainHost subscription = getComboSubscription();
                    if (subscription != null) {
                        // Opens the editor for this leg with its contract, leg id and ratio, then
                        // records the edit in the page tracker.
                        subscription.getLegSet().editLeg(QuantityRowView.this.order.getContract(), QuantityRowView.this.order.getLegId(), QuantityRowView.this.order.getRatio(), true, false);
                        subscription.pageTracker().onLegEdit();
                    }
                }
            };
            editButton.setOnClickListener(editListener);
            comboLabel.setOnClickListener(editListener);
            deleteButton.setOnClickListener(editListener);
        }

        // One TypedValue is reused, so each color is read from its data right after its own
        // resolveAttribute call.
        TypedValue typedValue = new TypedValue();
        Context context = rootView.getContext();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(DimenIds.buy_color, typedValue, true);
        buyColor = typedValue.data;

        theme.resolveAttribute(DimenIds.sell_color, typedValue, true);
        sellColor = typedValue.data;
    }

    /**
     * Looks up the combo host on each call instead of holding it, so edits reach whichever host
     * NavigationHub returns at that moment.
     */
    public static OptionChainHost getComboSubscription() {
        return NavigationHub.getReplayIntents().getComboActions();
    }

    public void clearOrder() {
        order = null;
    }

    public View getRootView() {
        return rootView;
    }

    public final void updateSide() {
        // Checked means buy: a checked toggle gives 'B', an unchecked one 'S'.
        int sideChar = sideToggle.isChecked() ? 'B' : 'S';
        String sideString = Side.fromCode((char) sideChar).getName();
        sideToggle.setText(sideString);
        // The leg and its label change, and the combo is updated, only when the side really
        // differs; when refresh sets the toggle from the leg's own side, only the toggle text
        // changes.
        if (order.getSide() != sideChar) {
            order.setSide((char) sideChar);
            sideLabel.setText(sideString);
            sideLabel.setTextColor(order.getSide() == 'B' ? buyColor : sellColor);
            updateCombo();
        }
    }


    public final void updateCombo() {
        if (order == null) {
            return;
        }
        OptionChainHost combo = getComboSubscription();
        if (combo != null) {
            combo.getLegSet().updateLeg(order);
        }
        // The callback recalculates the net price even when no combo host is found.
        callback.updateNetPrice();
    }

    public void setLegsVisible(boolean b) {
        // Exactly one of the two layouts is visible: true shows the multi-row layout.
        BaseUIUtil.setVisibleOrGone(singleRow, !b);
        BaseUIUtil.setVisibleOrGone(multiRow, b);
    }

    public void refresh() {
        sideToggle.setChecked(order.getSide() == 'B');
        updateSide();
        sideLabel.setText(Side.fromCode(order.getSide()).getName());
        sideLabel.setTextColor(order.getSide() == 'B' ? buyColor : sellColor);

        // An empty exchange or trading class is shown as a single space.
        String exchangeName = " ";
        String tradingClass;
        if (!StringUtils.isEmpty(order.getExchange())) {
            exchangeName = order.getExchange();
        }
        tradingClass = " ";
        LegContract contract = order.getContract();
        if (!StringUtils.isEmpty(contract.getTradingClass())) {
            tradingClass = contract.getTradingClass();
        }

        tradingClassLabel.setText(tradingClass);
        bidLabel.setText(tradingClass);
        legCountLabel.setText(order.getDescription());
        totalLabel.setText(order.getDescription());
        exchangeLabel.setText(exchangeName);
        askLabel.setText(exchangeName);

        contract = order.getContract();
        String bidName = contract.getBidText();
        String askName = contract.getAskText();

        // Builds ask x bid with "-" for a missing side: ask "1.25" with no bid gives "1.25x-", and
        // with both missing the text is just "-".
        StringBuilder tvText = new StringBuilder();
        if (StringUtils.isEmpty(bidName) && StringUtils.isEmpty(askName)) {
            tvText.append("-");
        } else {
            tvText.append(StringUtils.isEmpty(askName) ? "-" : askName)
                    .append("x")
                    .append(StringUtils.isEmpty(bidName) ? "-" : bidName);
        }

        comboLabel.setText(tvText.toString());
    }
}
