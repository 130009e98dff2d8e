/*
 * Binds a compliance annotation to a text view and an optional icon, based on the count and
 * property value an Account2 reports. With a positive count both views become clickable and the
 * icon's look follows the count; otherwise the icon is hidden and the text is disabled. A click on
 * either view stores the property value in the order cache under the order type, requests the
 * structured property from the server, and shows the reply in a bottom sheet on whatever activity
 * is current when the reply arrives. All members are static, and the only shared value is the
 * fragment tag.
 */
package atws.shared.ui;

import account.Account2;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.resources2.ResourceStrings;
import atws.shared.activity.account.ComplianceAnnotationBottomSheetDialogFragment;
import atws.shared.structuredproperty.PageConfigListener;
import atws.shared.structuredproperty.StructuredPropertyResponse;
import atws.shared.util.BaseUIUtil;
import control.ConnectionController;
import app.navigation.NavigationHub;
import messages.BaseRequest;
import resources.DimenIds;
import resources.DrawableIds;
import structured.StructuredPropertyCallback;
import text.structured.StructuredPropertyNode;
import utils.Logger2;

public abstract class ComplianceAnnotationHelper {

    public static void bindAnnotationWithResId(
            Account2 account,
            View textView,
            ImageView iconView,
            String orderType,
            int titleResId
    ) {
        // The resource id is turned into text once, at bind time, so the click handlers capture
        // this string rather than the id.
        String title = ResourceStrings.getString(titleResId);

        bindAnnotation(account, textView, iconView, orderType, title);
    }

    /**
     * A warning (e.g. funds on hold) bound like any annotation, its title given by resource.
     */
    public static void bindWarning(Account2 account, View textView, ImageView iconView, String orderType, int titleResId) {
        bindAnnotationWithResId(account, textView, iconView, orderType, titleResId);
    }

    public static void bindAnnotation(
            Account2 account,
            View textView,
            ImageView iconView,
            String orderType,
            String title
    ) {
        // A null account is treated like a zero count: the annotation is shown disabled and has no
        // click handler.
        if (account != null && account.getCount() > 0) {
            textView.setOnClickListener(v -> onViewClick(account, orderType, title, v));
            if (iconView != null) {
                iconView.setOnClickListener(v -> onIconClick(account, orderType, title, v));
                BaseUIUtil.setVisibleOrGone(iconView, true);
                // This runs after the icon is made visible, so a count other than 1 or 2 hides it
                // again.
                applyIconState(iconView, account.getCount());
            }
            // Re-enabling matters when a reused view was disabled by an earlier bind that had no
            // annotation.
            textView.setEnabled(true);
        } else {
            BaseUIUtil.setVisibleOrGone(iconView, false);
            textView.setOnClickListener(null);
            textView.setEnabled(false);
        }
    }

    /**
     * Unlike the disabled branch of bindAnnotation, this leaves the text view's enabled state as
     * it was.
     */
    public static void unbind(View textView, ImageView iconView) {
        textView.setOnClickListener(null);
        iconView.setVisibility(View.GONE);
    }

    /**
     * Both click paths ignore the clicked view and open the same annotation.
     */
    public static void onViewClick(
            Account2 account,
            String orderType,
            String title,
            View view
    ) {
        showComplianceAnnotation(account, orderType, title);
    }

    public static void onIconClick(
            Account2 account,
            String orderType,
            String title,
            View view
    ) {
        showComplianceAnnotation(account, orderType, title);
    }

    public static void showComplianceAnnotation(Account2 account, String orderType, String title) {
        // Without a property value, nothing is cached, requested or shown.
        if (account.getPropertyValue() != null) {
            // The value is cached before the request is sent, so it stays cached even if the
            // request later fails.
            ConnectionController.getInstance().getOrderCache().storeAnnotation(
                    orderType,
                    account.getPropertyValue()
            );

            BaseRequest request = StructuredPropertyNode.Companion.createRequest(account.getPropertyValue());
            PageConfigListener listener = new PageConfigListener(new StructuredPropertyCallback() {
                @Override
                public void onError(String message) {
                    Logger2.logError("Failed to get annotation response: " + message);
                }

                @Override
                public void onResponse(StructuredPropertyResponse response) {
                    // The activity is looked up when the reply arrives, not at click time. If that
                    // activity is not a FragmentActivity, the reply is dropped.
                    Activity activity = NavigationHub.getCurrentActivity();
                    if (activity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        // The tag check stops a second sheet from opening when several replies
                        // arrive, for example after quick repeated taps.
                        if (fragmentManager.findFragmentByTag(BUFSDF_TAG) == null) {
                            ComplianceAnnotationBottomSheetDialogFragment
                                    .Companion
                                    .newInstance(response, orderType, account.getPropertyValue())
                                    .show(fragmentManager, BUFSDF_TAG);
                        }
                    }
                }
            });
            ConnectionController.getInstance().sendMessage(request, listener);
        }
    }

    public static void applyIconState(ImageView iconView, int count) {
        // The tint is cleared first, so a view that earlier showed count 1 does not keep the tint
        // when it now shows count 2.
        ImageViewCompat.setImageTintList(iconView, null);

        // Example: count 1 shows the tinted icon, count 2 shows the plain icon, and a count of 0
        // or 3 hides the icon.
        switch (count) {
            case 1:
                iconView.setImageResource(DrawableIds.annotation_icon_tinted);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(BaseUIUtil.resolveColor(iconView.getContext(), DimenIds.annotation_icon_tint)));
                break;
            case 2:
                iconView.setImageResource(DrawableIds.annotation_icon);
                break;
            default:
                BaseUIUtil.setVisibleOrGone(iconView, false);
                break;
        }
    }

    private static final String BUFSDF_TAG = "ComplianceAnnotationBottomSheetDialogFragment";
}
