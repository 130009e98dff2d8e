/*
 * Guards ProgressDialog's show and dismiss. When the owning activity is a StatefulActivity whose
 * states() report it finished, the call logs a warning and returns without reaching the dialog.
 * Any other Activity type goes straight to the superclass.
 */
package atws.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Arrays;

import atws.shared.activity.base.StatefulActivity;

import utils.Logger2;

/**
 * The class prevents dismissing or showing the dialog in finished activity.
 */
public class SafeProgressDialog extends ProgressDialog {
    /**
     * Kept for the finished check; the same activity is passed to the superclass constructor.
     */
    public final Activity m_activity;

    public SafeProgressDialog(Activity activity, int theme) {
        super(activity, theme);
        m_activity = activity;
    }

    /**
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss() {
        if (m_activity instanceof StatefulActivity) {
            final StatefulActivity fra = (StatefulActivity) m_activity;
            if (fra.states().isFinished()) {
                // The current thread's stack trace is put into the warning so that the log shows
                // which caller tried to use the dialog.
                Logger2.warning("Attempt to dismiss dialog with already finished activity, stack trace:" +
                        Arrays.asList(Thread.currentThread().getStackTrace())
                );
                return;
            }
        }
        super.dismiss();
    }

    /**
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        if (m_activity instanceof StatefulActivity) {
            final StatefulActivity fra = (StatefulActivity) m_activity;
            if (fra.states().isFinished()) {
                Logger2.warning("Attempt to show dialog with already finished activity, stack trace:" +
                        Arrays.asList(Thread.currentThread().getStackTrace())
                );
                return;
            }
        }
        super.show();
    }
}
