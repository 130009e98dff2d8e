package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import utils.LocalizedText;

/**
 * The dialog of a single sign-on (its id, e.g. 48): it tells the user the message of the sign-on
 * (that it is unavailable or failed) and closes with OK.
 */
public class SsoDialog extends AlertDialog {

    private final int m_id;

    public SsoDialog(Context context, int id, LocalizedText message) {
        super(context);
        m_id = id;
        setMessage(message != null ? message.text : null);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /** The dialog's id. */
    public int getId() {
        return m_id;
    }
}
