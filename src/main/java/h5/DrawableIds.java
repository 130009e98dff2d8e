package h5;

import atws.app.R;

/**
 * The app's names for drawable resources; each one is the R member of the same name.
 */
public final class DrawableIds {

    public static final int company_logo_placeholder = R.drawable.company_logo_placeholder;
    public static final int ladder_item_background = R.drawable.ladder_item_background;
    public static final int notificationIcon = R.drawable.notificationIcon;
    public static final int wheel_item = R.drawable.wheel_item;

    private DrawableIds() {
    }
}
