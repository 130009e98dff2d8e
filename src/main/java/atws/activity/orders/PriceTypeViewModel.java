/*
 * Adds a price-type text to a price panel view model, with an optional second view for the bond
 * layout. updateFromRecord derives the text and a pending visibility from each record.
 * updateBondLayout then shows that visibility on exactly one of the two views and hides the other.
 * setLinked makes the main price-type view clickable only while linked. hidePriceType, scheduler,
 * updateTask and clickListener are inherited.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.contracts.SymbolInfo;

public class PriceTypeViewModel extends PricePanelViewModel {

    public final TextView priceTypeView;
    public final TextView priceTypeForBondView;
    /**
     * Starts as GONE. updateFromRecord writes it and updateBondLayout applies it, so nothing shows
     * until a record has arrived and the layout has been updated.
     */
    public int priceTypeVisibility = View.GONE;

    @Override
    public void updateFromRecord(final Record rec) {
        // The base panel processes the record first, before the price-type fields are derived.
        super.updateFromRecord(rec);

        if (!hidePriceType) {
            final int orderType = BaseUIUtil.getOrderTypeFromRecord(rec, rec.priceSource(), false);
            // Only tradable order types make the views visible; the text is set either way.
            priceTypeVisibility = BaseUIUtil.isTradableType(orderType) ? View.VISIBLE : View.GONE;
            final String priceTypeStr = BaseUIUtil.getStatusText(orderType, false);
            this.priceTypeView.setText(priceTypeStr);
            // The bond view is optional in the layout, so it is null-checked at every use.
            if (priceTypeForBondView != null) priceTypeForBondView.setText(priceTypeStr);
        } else {
            // When the price type is hidden, only visibility changes; the existing text is left as
            // it is.
            priceTypeVisibility = View.GONE;
        }
    }

    @Override
    public void setLinked(boolean link) {
        super.setLinked(link);
        // A null listener removes click handling when the panel is unlinked.
        priceTypeView.setOnClickListener(link ? clickListener : null);
    }

    public void clearPriceType() {
        if (hidePriceType) {
            // When the price type is hidden, the inherited update task is queued with zero delay;
            // the text is cleared in both cases.
            scheduler.schedule(0L, updateTask);
        }
        priceTypeView.setText("");
    }

    @Override
    public void updateBondLayout(final boolean isBond) {
        // A bond with a bond view shows the bond view. Otherwise the regular view is shown, so at
        // most one of the two is visible.
        if (isBond && priceTypeForBondView != null) {
            priceTypeForBondView.setVisibility(priceTypeVisibility);
            priceTypeView.setVisibility(View.GONE);
        } else {
            priceTypeView.setVisibility(priceTypeVisibility);
            if (priceTypeForBondView != null) priceTypeForBondView.setVisibility(View.GONE);
        }
    }

    public PriceTypeViewModel(Activity activity, View rootView, SymbolInfo si, boolean readOnly) {
        super(activity, rootView, si, readOnly);
        // The bond view may be absent from the inflated layout, which leaves its field null.
        priceTypeView = (TextView) rootView.findViewById(atws.app.R.id.priceTypeS);
        BaseUIUtil.setContentDescriptionByMode(priceTypeView, null, "PRICE_TYPE_S");
        priceTypeForBondView = rootView.findViewById(atws.app.R.id.priceTypeForBondS);
        if (priceTypeForBondView != null) {
            BaseUIUtil.setContentDescriptionByMode(priceTypeForBondView, null, "PRICE_TYPE_S");
        }
    }
}
