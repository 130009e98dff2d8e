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
}
