/*
 * Builds the whole view tree of a Dialog in code: a vertical, centred LinearLayout with the icon,
 * title, description and a full-width button. Closing ties the pieces together. The button runs
 * the action and then dismisses, an outside touch also dismisses, and the one dismiss listener
 * stops the icon and runs dismissAction. The animation can be set before or after showing, because
 * both the show listener and setIconAnimation start it through startIconAnimation.
 */
package ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

/**
 * Splash of a feature: its icon (animated once shown, see setIconAnimation), title, description
 * and one action button. The button runs the action, if any, and closes the splash; closing it
 * in any way runs the dismiss action, if any.
 */
public class TableLayoutRegistry extends Dialog {

    /**
     * Public so callers can reach the icon view; the dismiss listener clears its animation.
     */
    public final ImageView iconView;
    public Animation iconAnimation;

    public TableLayoutRegistry(Activity activity, String title, String description, String actionText, Drawable icon,
            final Runnable action, final Runnable dismissAction) {
        super(activity);
        // 16 dp converted to pixels, used as the content padding and the button's top margin, and
        // halved (8 dp) under the title.
        final int padding = BaseUIUtil.dpToPx(16);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        iconView = new ImageView(activity);
        iconView.setImageDrawable(icon);
        content.addView(iconView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, padding, 0, padding / 2);
        content.addView(titleView);

        TextView descriptionView = new TextView(activity);
        descriptionView.setText(description);
        descriptionView.setGravity(Gravity.CENTER);
        content.addView(descriptionView);

        Button actionButton = new Button(activity);
        actionButton.setText(actionText);
        // The action runs before dismiss(), so with both set, action runs first and dismissAction
        // runs second, from the dismiss listener.
        actionButton.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
            dismiss();
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        content.addView(actionButton, buttonParams);

        setContentView(content);
        // An outside touch closes the splash through the same dismiss listener, so dismissAction
        // runs but action does not.
        setCanceledOnTouchOutside(true);
        // Starts an animation that was set before show(); a later one is started by
        // setIconAnimation.
        setOnShowListener(d -> startIconAnimation());
        setOnDismissListener(d -> {
            // Stops the icon animation before dismissAction runs, so that code sees a still icon.
            iconView.clearAnimation();
            if (dismissAction != null) {
                dismissAction.run();
            }
        });
    }

    /**
     * The animation the icon plays when the splash shows (at once if it already shows).
     */
    public void setIconAnimation(Animation animation) {
        iconAnimation = animation;
        // If the splash is not showing yet, only the field is stored, and the show listener starts
        // it later.
        if (isShowing()) {
            startIconAnimation();
        }
    }

    private void startIconAnimation() {
        // A null animation starts nothing, and setting null while one plays does not stop it.
        if (iconAnimation != null) {
            iconView.startAnimation(iconAnimation);
        }
    }
}
