package atws.shared.fyi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import atws.app.R;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.UserPersistentStorage;

/**
 * After an order, offers the push notifications of trades to a user who has them off: a bottom sheet that turns them
 * on. It comes once for each place that offers it (order entry, post-trade screen).
 */
public class TradePushAdvBottomSheet extends BottomSheetDialogFragment {

    public static final String TAG = "TradePushAdvBottomSheet";

    /** Where the offer is made. */
    public enum ShowPoint {
        ORDER_EDIT,
        POST_TRADE;

        String shownKey() {
            return "TRADE_PUSH_ADV_SHOWN_" + name();
        }
    }

    /** Shows the offer unless pushes are on, it was shown at that place before, or the screen can't show it now. */
    public static void showIfNeeded(FragmentManager manager, ShowPoint point) {
        UserPersistentStorage storage = UserPersistentStorage.instance();
        AppConfig config = AppConfig.instance;
        if (storage == null || config == null || storage.isPushEnabled() || config.getBoolean(point.shownKey(), false)) {
            return;
        }
        if (manager.isDestroyed() || manager.isStateSaved() || manager.findFragmentByTag(TAG) != null) {
            return;
        }
        config.setBoolean(point.shownKey(), true);
        new TradePushAdvBottomSheet().show(manager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        Button enable = new Button(inflater.getContext());
        enable.setText(R.string.ENABLE_IB_PUSH);
        enable.setOnClickListener(v -> {
            UserPersistentStorage storage = UserPersistentStorage.instance();
            if (storage != null) {
                storage.setPushEnabled(true);
            }
            dismissAllowingStateLoss();
        });
        root.addView(enable);

        Button later = new Button(inflater.getContext());
        later.setText(R.string.CANCEL);
        later.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(later);
        return root;
    }
}
