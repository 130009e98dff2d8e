package app.impact5;

import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import app.flags.OrderPreviewModel;
import atws.app.R;
import utils.NumberUtils;

/**
 * A part of an impact screen that shows an order preview (the converter's balances, its warnings):
 * show(preview) makes it visible and binds the preview, hide() takes it away. The amounts converted
 * from and to stand in from_amount and to_amount where the view has them.
 */
public class ImpactBaseViewHolder {
    public final View view;
    public final TextView fromAmount;
    public final TextView toAmount;

    public ImpactBaseViewHolder(View view) {
        this.view = view;
        fromAmount = view.findViewById(R.id.from_amount);
        toAmount = view.findViewById(R.id.to_amount);
    }

    /** The format of the amounts. */
    public NumberFormat currencyFormat() {
        return NumberUtils.getNumberFormat();
    }

    /** The format of whole amounts. */
    public NumberFormat createIntegerFormat() {
        return currencyFormat();
    }

    /** Shows the part with the preview. */
    public void show(OrderPreviewModel.OrderPreviewInfo orderPreviewInfo) {
        view.setVisibility(View.VISIBLE);
        bindData(orderPreviewInfo);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    /** A successful preview's balances are shown, and its warnings with them. */
    public void bindData(OrderPreviewModel.OrderPreviewInfo response) {
        if (response != null && response.isSuccess()) {
            showBalances(response);
        }
        setWarnings(response != null ? response.warnings() : Collections.emptyList());
    }

    /** Shows the balances of a preview; parts without balances ignore it. */
    public void showBalances(OrderPreviewModel.OrderPreviewInfo impactResponse) {
    }

    /** Shows the preview's warnings; parts without warnings ignore them. */
    public void setWarnings(List warnings) {
    }

    public void takeFocus() {
        view.requestFocus();
    }

    /** Shows the amounts converted from and to in currencyFormat(); null shows nothing. */
    public void setAmounts(Double from, Double to) {
        if (fromAmount != null) {
            fromAmount.setText(from != null ? currencyFormat().format(from) : "");
        }
        if (toAmount != null) {
            toAmount.setText(to != null ? currencyFormat().format(to) : "");
        }
    }
}
