package ids;

import atws.app.R;

/**
 * Colour ids of the price editor.
 */
public final class ColorIds {

    public static final int price_text_color = R.color.price_text_color;

    private ColorIds() {
    }
}
