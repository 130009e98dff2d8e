package atws.activity.base;

import utils.OptionalValue;

/**
 * Handling of back-press events for Fragment/Activity classes.
 * Methods have default implementations that can be over-ridden when specific functionality is required.
 */
@SuppressWarnings("WeakerAccess")
public interface BackPressHandler {

    /**
     * Identifies back-press action that is associated with the current activity.
     * Should be over-ridden in the cases when specific handling of back-press events is required.
     */
    default OptionalValue backPressAction() {
        // An empty value means this class defines no specific back-press action.
        return OptionalValue.empty();
    }

    /**
     * Finishes the WebApp activity; does nothing by default.
     */
    default void finishWebAppActivity() {
    }
}
