package ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import atws.shared.persistent.AppPersistentStore;

import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

/**
 * Dialog with a "remember my choice" check box, and the store of the dialogs the user asked not to
 * see again. A dialog is suppressed by its id (a number or a text key); the choice is kept in the
 * app's persistent store, so it lasts across sessions.
 */
public abstract class DialogSuppressionStore extends BaseDialog {

    private static final String KEY_PREFIX = "DIALOG_SUPPRESSED_";

    public final CompoundButton checkBox;

    /** Runs once the dialog is dismissed, e.g. the action of the chosen button. */
    public Runnable pendingAction;

    private Runnable m_action;

    public DialogSuppressionStore(Activity activity, int dialogId, int layoutId) {
        super(activity, dialogId);
        View content = getLayoutInflater().inflate(layoutId, null);
        setView(content);
        checkBox = (CompoundButton) content.findViewById(ViewIds.E8);
        setOnDismissListener(dialog -> {
            Runnable action = pendingAction;
            pendingAction = null;
            runOnDismiss(action);
        });
    }

    /**
     * Fills the dialog's content; called by subclasses once their fields are set.
     */
    public void setupContent() {
        onSetup();
    }

    public abstract void onSetup();

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    public void setAction(Runnable action) {
        m_action = action;
    }

    @Override
    public Runnable getAction() {
        return m_action;
    }

    private static String key(String id) {
        return KEY_PREFIX + id;
    }

    /**
     * Remembers that the user does not want to see the dialog of the given id again.
     */
    public static void suppress(String id) {
        AppPersistentStore store = getPersistentStorage();
        if (StringUtils.isNotEmpty(id) && store != null) {
            store.putString(key(id), Boolean.TRUE.toString());
            store.flushPending();
        }
    }

    public static void suppress(int id) {
        suppress(String.valueOf(id));
    }

    public static boolean isSuppressed(String id) {
        AppPersistentStore store = getPersistentStorage();
        return StringUtils.isNotEmpty(id) && store != null && Boolean.TRUE.toString().equals(store.getString(key(id)));
    }

    public static boolean isSuppressed(int id) {
        return isSuppressed(String.valueOf(id));
    }

    /**
     * The user ticked "don't show again" for the dialog of the given id.
     */
    public static void setDoNotShowAgain(int id) {
        suppress(id);
    }

    /**
     * Logs that the user asked to suppress the dialog of the given id where it can't be kept.
     */
    public static void logEvent(int id) {
        Logger2.log("DialogSuppressionStore: suppression of dialog " + id + " requested but not stored");
    }

    /**
     * Runs the action left by a dismissed dialog, if any.
     */
    public static void runOnDismiss(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
