package ui.dialog;

import android.content.Context;

import app.resources2.ResourceStrings;

/**
 * The order confirmation with a warning: the title, the message of content, a positive button of text defAction,
 * a cancel button and a neutral one of text posId (left out when 0 or NO_BUTTON), and the disclaimer text under
 * the message. A back press runs negRun.
 */
public class DisclaimerDialog extends ActionDialogBase {

    public final String disclaimer;

    public DisclaimerDialog(Context context, String title, int content, int defAction, int posId,
            Runnable posRun, Runnable negRun, Runnable neutRun, String disclaimer) {
        super(context, content != 0 ? ResourceStrings.getString(content) : null, null, defAction, android.R.string.cancel, posId,
                posRun, negRun, neutRun);
        this.disclaimer = disclaimer;
        setTitle(title);
        setDescription(disclaimer);
        setOnCancelListener(d -> {
            if (negRun != null) {
                negRun.run();
            }
        });
    }
}
