package atws.activity.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

/**
 * Order entry's help on the mid price: what a mid price order is and how its price follows the
 * market. Shown when the mid price help web app is not allowed.
 */
public class MidPriceHelpBottomSheet extends TwsBottomSheetDialogFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_help_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.help_title)).setText(R.string.MID_PRICE_HELP_TITLE);
        ((TextView) view.findViewById(R.id.help_text)).setText(R.string.MID_PRICE_HELP_TEXT);
        return view;
    }
}
