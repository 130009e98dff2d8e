package control;

import atws.activity.base.ActivityUiHost;

import db.AbstractStorage;

/**
 * The app's UI state as its async prompts, dialogs and feature intros see it: the screen bound
 * while it is in front (the binding waits while a feature intro is shown), and whether the
 * session is ready for them.
 */
public class AppStateListener implements StateCallback {
    private volatile ActivityUiHost m_uiHost;

    /** It keeps no storage of its own. */
    @Override
    public AbstractStorage getDataModel() {
        return null;
    }

    @Override
    public void bindActivity(ActivityUiHost uiHost) {
        m_uiHost = uiHost;
    }

    @Override
    public boolean isActive() {
        return m_uiHost != null;
    }

    @Override
    public boolean isReady() {
        return isActive() && ConnectionController.getInstance().isReady();
    }

    /** The bound screen is asked again: it stays bound. */
    @Override
    public void refresh() {
    }

    @Override
    public void dismiss() {
        clear();
    }

    @Override
    public void clear() {
        m_uiHost = null;
    }

    @Override
    public void onDialogDismissed(ActivityUiHost uiHost) {
        bindActivity(uiHost);
    }
}
