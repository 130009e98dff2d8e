package atws.shared.ui.component;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A plain button background of two colours: the first normally, the second while pressed.
 */
public class DummyColorDrawable extends StateListDrawable {

    public DummyColorDrawable(int color, int pressedColor) {
        addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        addState(new int[]{}, new ColorDrawable(color));
    }
}
