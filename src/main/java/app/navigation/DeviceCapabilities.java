package app.navigation;

import android.content.Context;

/**
 * Answers platform/device capability questions.
 */
public interface DeviceCapabilities {
    boolean isSupported(Context context);
    /**
     * Maps a preferences id string to an int notification id and needs a Context.
     */
    int getNotificationId(String preferencesId, Context context);

    /** The colour of a table cell's text for its value: losses and, when highlighted, gains stand out. */
    int colorFor(String cellText, boolean highlighted);
}
