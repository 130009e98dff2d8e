package control;

import atws.activity.base.ActivityUiHost;

import db.AbstractStorage;

/**
 * Binds to an ActivityUiHost and exposes its storage, active state, refresh and dismiss.
 */
public interface StateCallback {
    AbstractStorage getDataModel();
    void bindActivity(ActivityUiHost uiHost);
    boolean isActive();
    void refresh();
    void dismiss();

    /** A screen is bound and the session is ready for the prompts and dialogs it shows. */
    boolean isReady();

    /** Forgets the bound screen (the session ended). */
    void clear();

    /** A dialog that held the binding back was dismissed in the host: the host is bound now. */
    void onDialogDismissed(ActivityUiHost uiHost);
}
