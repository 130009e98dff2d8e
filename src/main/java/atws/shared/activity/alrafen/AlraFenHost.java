package atws.shared.activity.alrafen;

import atws.shared.activity.base.ActivityHost;

import app.alrafen.OrderScreenHost;

/**
 * Hosting screen that AlraFenPanel and AlraFenModel call back into. Callers treat
 * getActivityView as possibly null.
 */
public interface AlraFenHost {
    AlraFenPanel.CancelOrdersAction getCancelAction();

    ActivityHost.ActivityHandler getRowHelper();

    OrderScreenHost getActivityView();

    AlraFenModel getTableModel();

    ActivityHost.MessageAction getActionHelper();

    ActivityHost getActivityBase();

    Runnable getEmptyAction();

    long getUpdateTime();

    void setUpdateTime(long lastUpdate);
}
