/*
 * Abstract order-entry row bound to the overnight trading container and switch views. The
 * constructor sets the caption and makes the help icon visible; a click on it opens the
 * "overnight_trading" FAQ entry, titled with the same caption string. isVisible reports false here
 * unless a subclass overrides it. contentView must contain the caption and help views, since both
 * are used without a null check.
 */
package atws.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.FaqUtils;

import app.resources2.ResourceStrings;

import resources.StringIds;
import resources.ViewIds;

public abstract class OvernightTradingField extends OrderEntryBaseField {

    public OvernightTradingField(OrderEntryHost host, View contentView, OrderFieldBase.ValueListener listener) {
        super(host, contentView, ViewIds.overnight_trading_container, ViewIds.overnight_trading_switch, 0, listener);
        final TextView caption = (TextView) contentView.findViewById(ViewIds.overnight_trading_caption);
        caption.setText(StringIds.overnight_trading);

        View open_help = contentView.findViewById(ViewIds.overnight_trading_help);
        open_help.setVisibility(View.VISIBLE);
        open_help.setOnClickListener(v -> showOvernightHelp(v));
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    private static void showOvernightHelp(View v) {
        String title = ResourceStrings.getString(StringIds.overnight_trading);
        FaqUtils.openFaqInActivity("overnight_trading", title, true);
    }
}
