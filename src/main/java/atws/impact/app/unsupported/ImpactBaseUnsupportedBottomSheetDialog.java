/*
 * Shows a bottom-sheet dialog about unsupported content: subclasses supply the layout, title,
 * subtitle and message text, the base inflates the layout and, once the view exists, copies each
 * string into the TextView found under its id. The id getters default to R.id.title, R.id.subTitle
 * and R.id.messageText and can be overridden when a layout uses other ids. Static helpers give
 * subclasses the label for opening a parent app and the action that opens it or falls back to a
 * store link.
 */
package atws.impact.app.unsupported;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.resources2.ResourceStrings;

import text.StringUtils;

import utils.Logger2;

/**
 * Base implementation of TwsBottomSheetDialogFragment
 * for IMPACT dialogs about unsupported content.
 */
public abstract class ImpactBaseUnsupportedBottomSheetDialog extends TwsBottomSheetDialogFragment {
    public abstract String message();

    public abstract int layoutResId();

    public abstract String title();

    public abstract String subTitle();

    public int titleResId() {
        return R.id.title;
    }

    public int subTitleResId() {
        return R.id.subTitle;
    }

    public int messageResId() {
        return R.id.messageText;
    }

    public static boolean hasParentATWSPackage() {
        return StringUtils.isNotEmpty("");
    }

    public static String openATWSText() {
        return ResourceStrings.getFormattedString(R.string.IMPACT_OPEN_PARENT_PRODUCT, "");
    }

    /**
     * A non-null activity is required. When the package manager returns a launch intent for the
     * package, that app is started directly; otherwise a market URL for the same package is handed
     * to BaseClient's login flow with the flag false. A null activity only logs an error and does
     * nothing else.
     */
    public static void openATWSorGooglePlay(Activity activity) {
        if (activity != null) {
            String atwsPackage = "";
            Intent atwspIntent = activity.getPackageManager().getLaunchIntentForPackage(atwsPackage);
            if (atwspIntent != null) {
                activity.startActivity(atwspIntent);
            } else {
                String url = BaseUIUtil.getMarketUrl(atwsPackage);
                BaseClient.getInstance().startLoginWithFlag(url, false);
            }
        } else {
            Logger2.err("ImpactBaseUnsupportedBottomSheetDialog.openATWSorGooglePlay activity is null");
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each of the three views is optional, and a missing view or an empty string leaves the
        // layout's own text in place rather than clearing it; the same pattern repeats for
        // subtitle and message.
        TextView titleTextView = (TextView) view.findViewById(titleResId());
        if (titleTextView != null) {
            String title = title();
            if (StringUtils.isNotEmpty(title)) {
                titleTextView.setText(title);
            }
        }

        TextView subTitleTextView = (TextView) view.findViewById(subTitleResId());
        if (subTitleTextView != null) {
            String subTitle = subTitle();
            if (StringUtils.isNotEmpty(subTitle)) {
                subTitleTextView.setText(subTitle);
            }
        }

        TextView messageTextView = (TextView) view.findViewById(messageResId());
        if (messageTextView != null) {
            String message = message();
            if (StringUtils.isNotEmpty(message)) {
                messageTextView.setText(message);
            }
        }
    }
}
