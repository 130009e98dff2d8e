/*
 * Opens the option-exercise screen for an order-entry record's contract and toggles views tied to
 * exercise availability. It logs and returns early when the record or the current activity is
 * missing.
 */
package atws.shared.util;

import android.app.Activity;
import android.view.View;

import control.OrderEntryBase;
import control.ConnectionController;

import text.StringUtils;

import app.navigation.NavigationHub;

import utils.Logger2;

public abstract class OptionExerciseUtils {

    public static void openOptionExercise(OrderEntryBase record) {
        if (record == null) {
            Logger2.warn("Record is missing. Cannot open Option Exercise screen.");
            return;
        }

        final Activity activity = NavigationHub.getCurrentActivity();
        if (activity == null) {
            Logger2.warn("Activity is missing. Cannot open Option Exercise screen.");
            return;
        }

        NavigationHub.getPortfolioRoute().openExercise(activity, record.getContractKey());
    }

    public static boolean updateViewVisibility(View clView, String sAllowExerciseOption) {
        boolean isVisible = false;
        // A null view is left untouched, and false is returned without checking anything else.
        if (clView != null) {
            // Visible only when subscriptions are enabled and the flag is non-empty and not
            // "false": "true" shows the view, while "false" or an empty flag hides it.
            isVisible = (ConnectionController.getInstance().getSubscriptionManager().isEnabled() && StringUtils.isNotEmpty(sAllowExerciseOption) && !StringUtils.isEqualTo(Boolean.FALSE.toString(), sAllowExerciseOption));
            BaseUIUtil.setVisibleOrGone(clView, isVisible);
        }
        return isVisible;
    }

    /** Shows the view when the text is non-empty, hides it otherwise; returns whether it is shown. */
    public static boolean showIfNotEmpty(View view, String text) {
        boolean isVisible = StringUtils.isNotEmpty(text);
        BaseUIUtil.setVisibleOrGone(view, isVisible);
        return isVisible;
    }
}
