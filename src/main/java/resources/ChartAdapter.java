package resources;

import atws.app.R;

/**
 * The app's names for layout resources; each one is the R member of the same name.
 */
public final class ChartAdapter {

    public static final int auto_reconnect_layout = R.layout.auto_reconnect_layout;
    public static final int category_layout = R.layout.category_layout;
    public static final int email_dialog_layout = R.layout.email_dialog_layout;
    public static final int email_layout = R.layout.email_layout;
    public static final int privacy_mode_layout = R.layout.privacy_mode_layout;
    public static final int ssl_layout = R.layout.ssl_layout;

    private ChartAdapter() {
    }
}
