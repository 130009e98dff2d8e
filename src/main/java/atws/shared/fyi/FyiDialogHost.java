package atws.shared.fyi;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the FYI (notifications) popup over the current activity, refreshes it and closes it; opens the FYI,
 * bulletin and push-message screens.
 */
public interface FyiDialogHost {

    void showFyi(Activity activity);

    void refreshFyi(Activity activity);

    void closeFyi(Context context);

    /** Opens the notification screen on the page of the id (-1: the default page). */
    void open(Activity activity, int id);

    /** Opens the notification screen; {@code animate} slides it in. */
    void open(Activity activity, boolean animate);

    /** Opens the bulletins; with an id >= 0, that bulletin. */
    void openBulletins(Activity activity, int id);

    void openTwsPush(Activity activity, boolean animate);

    void openFyi(Activity activity, boolean animate);

    /** The notification button was clicked: true when the host handled it. */
    boolean handleClick();

    /** The activity that shows the notifications (the target of a notification's intent). */
    Class getActivityClass();

    /** The popup that shows a bulletin over the current screen. */
    DialogFragment getLaunchIntents();
}
