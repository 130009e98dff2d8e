package ids;

import atws.app.R;

/**
 * Theme attributes of the price editor.
 */
public final class AttrIds {

    public static final int hint_text_color = R.attr.hint_text_color;

    private AttrIds() {
    }
}
