/*
 * Binds a pair of buttons in a view to texts and click actions, hiding each button that has no
 * action.
 */
package atws.activity.base;

import android.view.View;
import android.widget.Button;

import h5.ViewIds;

import text.StringUtils;

public class DialogButtonsBar {

    public final Button leftButton;
    public final Button rightButton;

    /**
     * The left button shows leftButtonText and runs the runnable passed as right, while the right
     * button shows rightButtonText and runs the runnable passed as left. An empty text keeps the
     * layout's text. A button missing from the view is skipped and its field stays null.
     */
    public DialogButtonsBar(View v, CharSequence leftButtonText, final Runnable right, CharSequence rightButtonText, final Runnable left) {
        leftButton = (Button) v.findViewById(ViewIds.leftButton);
        if (leftButton != null) {
            if (StringUtils.isNotEmpty(leftButtonText)) {
                leftButton.setText(leftButtonText);
            }
            // A button with no runnable is hidden, so it can never be clicked without an action.
            leftButton.setVisibility(right == null ? View.GONE : View.VISIBLE);
            if (right != null) {
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        right.run();
                    }
                });
            }
        }

        rightButton = (Button) v.findViewById(ViewIds.rightButton);
        if (rightButton != null) {
            if (StringUtils.isNotEmpty(rightButtonText)) {
                rightButton.setText(rightButtonText);
            }
            rightButton.setVisibility(left == null ? View.GONE : View.VISIBLE);
            if (left != null) {
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        left.run();
                    }
                });
            }
        }

    }

}
