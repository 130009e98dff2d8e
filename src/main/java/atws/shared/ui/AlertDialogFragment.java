/*
 * Shows a simple alert whose title, message and button labels travel in the fragment's argument
 * bundle, built by createFragmentBundle. onCreateGuarded reads the caller's int id from those
 * arguments, and onCreateDialog builds an AppCompat AlertDialog from the rest, choosing a
 * destructive theme when the bundle asks for one. Button clicks, cancel and dismiss are each
 * passed to the optional AlertDialogListener along with that id, so one listener can tell several
 * alerts apart. The listener is held only in a field, so every new instance needs it set again.
 */
package atws.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.util.ThemeUtil;

import resources.ThemeIds;

/**
 * This UI component can be used for displaying simple message alert with ability to set
 * custom Id for each fragment instance (passed to the AlertDialogListener callbacks).
 */
public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle keys shared with subclasses; ID and TITLE are read only inside this class.
     */
    protected static final String MESSAGE = "message";
    protected static final String POSITIVE_BUTTON = "positiveButton";
    protected static final String POSITIVE_BUTTON_DESTRUCTIVE = "positiveButtonDestructive";
    protected static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String ID = "id";
    private static final String TITLE = "title";
    /**
     * Caller-chosen id echoed to every listener callback; it is 0 when the fragment has no
     * arguments.
     */
    private int m_id;
    private AlertDialogListener m_listener;

    /**
     * Same as the six-argument form, with a positive button that is not destructive.
     */
    public static Bundle createFragmentBundle(int id, String title, String message,
                                              String aPositiveButton, String aNegativeButton) {

        return createFragmentBundle(id, title, message, aPositiveButton, aNegativeButton, false);
    }

    public static Bundle createFragmentBundle(int id, String title, String message,
                                              String aPositiveButton, String aNegativeButton, boolean positiveButtonDestructive) {

        Bundle result = new Bundle();
        result.putInt(ID, id);
        result.putString(TITLE, title);
        result.putString(MESSAGE, message);
        // The destructive flag is stored only alongside a positive label, so a bundle without a
        // positive button never switches the dialog theme.
        if (aPositiveButton != null) {
            result.putString(POSITIVE_BUTTON, aPositiveButton);
            if (positiveButtonDestructive) {
                result.putBoolean(POSITIVE_BUTTON_DESTRUCTIVE, true);
            }
        }
        if (aNegativeButton != null) {
            result.putString(NEGATIVE_BUTTON, aNegativeButton);
        }
        return result;
    }

    @Override
    public String logPrefix() {
        return "Alert Dialog";
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_listener != null) {
            m_listener.onCancelled(m_id, dialog);
        }
    }

    /**
     * which is the DialogInterface button constant for the positive or negative button, passed
     * through unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (m_listener != null) {
            m_listener.onButtonClicked(m_id, dialog, which);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String title = (args != null) ? args.getString(TITLE) : null;
        final String message = (args != null) ? args.getString(MESSAGE) : null;
        final String positiveButton = (args != null) ? args.getString(POSITIVE_BUTTON) : null;
        final String negativeButton = (args != null) ? args.getString(NEGATIVE_BUTTON) : null;

        final FragmentActivity activity = getActivity();

        final AlertDialog.Builder builder;
        // getBoolean returns false when the key is absent, so only bundles built with
        // positiveButtonDestructive true get the dark or light destructive theme.
        if (args != null && args.getBoolean(POSITIVE_BUTTON_DESTRUCTIVE)) {
            int theme = ThemeUtil.isDarkTheme(activity) ? ThemeIds.DESTRUCTIVE_DIALOG_DARK : ThemeIds.DESTRUCTIVE_DIALOG_LIGHT;
            builder = new AlertDialog.Builder(activity, theme);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        // The message is parsed as HTML, so markup such as links is rendered; onStart then makes
        // those links respond to taps.
        builder.setMessage(Html.fromHtml(message));
        if (title != null) {
            builder.setTitle(title);
        }

        // A button is added only when its label was supplied, and both buttons report to onClick
        // on this fragment.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }

        return builder.create();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        final Bundle args = getArguments();
        // The id is read during creation, before any button, cancel or dismiss callback can fire,
        // so every listener call carries it.
        m_id = (args != null) ? args.getInt(ID) : 0;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismissed(m_id, dialog);
        }
    }

    /**
     * Once the dialog is showing, its message TextView gets a LinkMovementMethod so links from the
     * HTML message can be tapped.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((TextView) (getDialog().findViewById(android.R.id.message))).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The listener is not saved in the arguments; after the fragment is recreated it stays null
     * until set again, and callbacks are skipped in the meantime.
     */
    public void setOnAlertDialogFragmentListener(AlertDialogListener listener) {
        m_listener = listener;
    }

    public interface AlertDialogListener {
        void onButtonClicked(int id, DialogInterface dialog, int which);

        void onCancelled(int id, DialogInterface dialog);

        void onDismissed(int id, DialogInterface dialog);
    }
}
