package atws.shared.ui;

import android.view.View;

/**
 * Listener that runs {@link android.view.View#performClick()} when holding a view.
 */
public class ClickRepeatListener extends RepeatTouchListener {

    /**
     * Each repeat tick simulates a click, so holding fires the view's click listener repeatedly.
     */
    @Override
    public void onRepeat(final View view) {
        view.performClick();
    }
}
