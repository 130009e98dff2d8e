/*
 * Bottom sheet for closing either the call side or the put side of a combo, reporting the choice
 * to its parent through fragment results. Tapping either row posts a PLACE_ORDER_REQUEST_ID result
 * whose IS_PUTS flag names the side, then dismisses the sheet. Every dismissal, after a tap or
 * not, posts an empty DISMISS_REQUEST_ID result. The parent must listen on the parent fragment
 * manager under these keys to see either result.
 */
package atws.activity.contractdetails;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import java.util.function.Consumer;

public class CloseSideBottomSheet extends TwsBottomSheetDialogFragment {

    public static final String CLOSE_SIDE_TAG = "close_side";
    public static final String PLACE_ORDER_REQUEST_ID = "CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID";
    public static final String CLOSE_COMBO_CALLS = "CLSC";
    public static final String CLOSE_COMBO_PUTS = "CLSP";
    public static final String IS_PUTS = "CloseSideBottomSheet.IS_PUTS";
    public static final String DISMISS_REQUEST_ID = "CloseSideBottomSheet.DISMISS_REQUEST_ID";

    @Nullable
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.close_side_bottom_sheet, null);

        BaseUIUtil.findViewAndAccept(rootView, R.id.close_combo_calls_layout, (Consumer<View>) view ->
                view.setOnClickListener(v -> {
                    // The calls row passes false and the puts row passes true. The order result is
                    // posted before dismiss, so a listener gets it ahead of the dismiss result.
                    placeOrder(false);
                    dismiss();
                }));

        BaseUIUtil.findViewAndAccept(rootView, R.id.close_combo_puts_layout, (Consumer<View>) view ->
                view.setOnClickListener(v -> {
                    placeOrder(true);
                    dismiss();
                }));

        return rootView;
    }

    private void placeOrder(boolean isPuts) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(IS_PUTS, isPuts);
        getParentFragmentManager().setFragmentResult(PLACE_ORDER_REQUEST_ID, bundle);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs on any dismissal, including back or swipe, so a DISMISS_REQUEST_ID listener also
        // hears about cancels.
        getParentFragmentManager().setFragmentResult(DISMISS_REQUEST_ID, new Bundle());
        super.onDismiss(dialogInterface);
    }
}
