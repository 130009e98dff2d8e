package resources;

import atws.app.R;

/**
 * The app's names for styleable resources; each one is the R member of the same name.
 */
public final class AbstractStorage {

    public static final int[] TwsNotificationButton = R.styleable.TwsNotificationButton;
    public static final int TwsNotificationButton_shouldDropTouchEvents = R.styleable.TwsNotificationButton_shouldDropTouchEvents;

    private AbstractStorage() {
    }
}
