/*
 * Keeps dialogs from showing or dismissing once their owning activity has finished. Both show and
 * dismiss return early in that case. Otherwise they adjust the window's views around the platform
 * call: before it when dismissing, after it when showing.
 */
package atws.shared.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import atws.shared.activity.base.StatefulActivity;
import atws.shared.util.BaseUIUtil;

import java.util.Arrays;

import utils.Logger2;

public abstract class ActivityUtil extends Dialog {
    public ActivityUtil(Context context) {
        super(context);
    }

    // Logs and returns true when the context is an activity that has already finished.
    public static boolean isActivityFinished(Context context) {
        if ((context instanceof StatefulActivity) && ((StatefulActivity) context).states().isFinished()) {
            Logger2.warning("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
            return true;
        }
        return false;
    }

    public boolean isFinished() {
        return isActivityFinished(getContext());
    }

    @Override
    public void dismiss() {
        if (isFinished()) {
            return;
        }
        // Cursor and focus are turned off before the platform dismiss runs, while the decor view
        // is still attached.
        Window windowHandle = getWindow();
        if (windowHandle != null) {
            BaseUIUtil.disableCursorAndFocus(windowHandle.getDecorView());
        }
        super.dismiss();
    }

    @Override
    public void show() {
        if (isFinished()) {
            return;
        }
        // Edit texts are restored only after super.show, when the window and its decor view exist.
        super.show();
        Window windowHandle = getWindow();
        if (windowHandle == null) {
            return;
        }
        BaseUIUtil.restoreEditTexts(windowHandle.getDecorView());
    }
}
