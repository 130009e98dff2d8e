/*
 * Coordinates FYI disclaimer and extended-HTML loading for a subscription attached to an activity
 * host. Subclasses supply the table model and the way a disclaimer is shown. The methods find rows
 * through the model's adapter and query the FYI data service. Each then either uses text already
 * cached on the row or starts a load task. Marking a disclaimer read takes two steps: the service
 * marks it, then a fresh active configuration is fetched. The fresh configuration updates the
 * config items, the row data, the stored record and the table row. Each entry point returns
 * quietly when the adapter, row or data service is missing.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import atws.shared.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;

import ga.DisclaimerCallback;

import fyi.ActiveConfigListener;
import fyi.DisclaimerId;
import fyi.FyiItem;

import text.StringUtils;

import fyi.FyiDataService;

import java.util.List;

import utils.Logger2;

public abstract class FyiSubscriptionBase extends ActivityHost {

    public abstract FyiListTableModel getTableModel();
    public abstract void loadDisclaimer(final BaseFyiTableModelAdapter adapter, String disclaimer, final BaseFyiTableModelAdapter.Origin origin, final String requestOrderId);

    public FyiSubscriptionBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * Local state changes only after the server confirms the mark and a fresh active configuration
     * arrives, so a failed mark leaves the UI unchanged.
     */
    public void markDisclaimerRead(final FyiTableRow row) {
        final FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
        if (dataService == null) {
            return;
        }

        dataService.markDisclaimerRead(row.getData().getDisclaimerId(), new DisclaimerCallback() {
            @Override
            public void onSuccess(int transactionId) {
                // The data service is fetched again because the callback runs later and the
                // handler may have become null in the meantime.
                final FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
                if (dataService == null) {
                    return;
                }

                dataService.requestActiveConfig(new ActiveConfigListener() {
                    @Override
                    public void onConfigReceived(int transactionId, List fyis) {
                        // UI and record updates are skipped when the subscription is no longer
                        // active; only a warning is logged.
                        if (isActive()) {
                            DisclaimerId disclaimerId = row.getData().getDisclaimerId();
                            // Only the first config item with a matching disclaimer id is flagged,
                            // because the loop breaks after that match.
                            for (FyiItem fyi : (List<FyiItem>) fyis) {
                                if (disclaimerId.equals(fyi.getDisclaimerId())) {
                                    fyi.setDisclaimerRead(true);
                                    break;
                                }
                            }

                            row.getData().setDisclaimerRead(true);
                            // notifyChanged runs after the flag is set so that observers see the
                            // read state.
                            row.getData().notifyChanged();

                            FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
                            if (dataService != null) {
                                dataService.updateRecord(row.getRecord());
                            }

                            // The row is redrawn only if the adapter is a
                            // BaseFyiTableModelAdapter; the position is looked up by the row's FYI
                            // id.
                            if (getTableModel().getAdapter() instanceof BaseFyiTableModelAdapter) {
                                final int position = ((BaseFyiTableModelAdapter) getTableModel().getAdapter()).indexOfFyi(row.getData().getId());
                                // update UI
                                getTableModel().updateRow(position);
                            }
                        } else {
                            Logger2.logWarning("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                        }
                    }

                    @Override
                    public void onFailure(int transactionId) {
                    }

                    @Override
                    public void onError(String error) {
                        Logger2.logInfo(error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Logger2.logInfo(error);
            }
        });
    }

    /**
     * Decides between loading the disclaimer text and expanding the row, based on the current
     * active configuration.
     */
    public void requestDisclaimer(final BaseFyiTableModelAdapter.Origin origin, String fyiId) {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();
        if (adapter == null) {
            return;
        }

        final FyiTableRow row = adapter.findRowById(fyiId);
        if (row == null) {
            return;
        }

        final FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
        if (dataService == null) {
            return;
        }

        final BaseFyiTableModelAdapter finalAdapter = adapter;
        final String finalFyiId = fyiId;

        dataService.requestActiveConfig(new ActiveConfigListener() {
            @Override
            public void onConfigReceived(int transactionId, List fyis) {
                // This stays true when no config item matches, so a row without a matching item is
                // expanded directly.
                boolean disclaimerRead = true;
                for (FyiItem fyi : (List<FyiItem>) fyis) {
                    if (row.getData().getDisclaimerId().equals(fyi.getDisclaimerId())) {
                        disclaimerRead = fyi.isDisclaimerRead();
                        row.getData().setDisclaimerRead(disclaimerRead);
                        break;
                    }
                }

                // A load task starts only when all of these hold: the panel is closed, the
                // disclaimer is unread and its text is not cached. For example, closed, unread and
                // empty starts FyiOriginLoadTask. Any other combination expands the row for the
                // origin.
                if (!row.getPanel().isOpened() && !disclaimerRead && StringUtils.isEmpty(row.getData().getDisclaimer())) {
                    // A load is skipped while pendingProgress is set; in that case the row is
                    // neither loaded nor expanded.
                    if (pendingProgress == null) {
                        new FyiOriginLoadTask(origin, finalFyiId, FyiSubscriptionBase.this).execute();
                    }
                } else {
                    finalAdapter.expandForOrigin(origin, finalFyiId);
                }
            }

            @Override
            public void onFailure(int transactionId) {
            }

            @Override
            public void onError(String error) {
                Logger2.logInfo(error);
            }
        });
    }

    /**
     * The order id is used as the row id in the adapter lookup.
     */
    public void setDisclaimerFlag(String orderId, boolean flag) {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();
        if (adapter == null) {
            return;
        }

        FyiTableRow row = adapter.findRowById(orderId);
        if (row == null) {
            return;
        }

        row.setDisclaimerRequested(flag);
        // Fetches the text only when the disclaimer is requested and none is cached. Otherwise the
        // cached text is passed on, even when it is empty and the flag is false.
        if (flag && StringUtils.isEmpty(row.getData().getDisclaimer())) {
            new FyiOriginLoadTask(BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, orderId, this).execute();
        } else {
            loadDisclaimer(adapter, row.getData().getDisclaimer(), BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER, orderId);
        }
    }

    public void showExtendedHtml(String logMessageId) {
        BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();
        if (adapter == null) {
            return;
        }
        FyiTableRow row = adapter.findRowById(logMessageId);
        if (row == null) {
            return;
        }
        // Without cached HTML, FyiLoadTask fetches it. With cached HTML, a dialog with id 99 is
        // shown and receives the HTML under "extended_html".
        if (StringUtils.isEmpty(row.getData().getExtendedHtml())) {
            new FyiLoadTask(logMessageId, this).execute();
        } else {
            Bundle b = new Bundle();
            b.putString("extended_html", row.getData().getExtendedHtml());
            Activity activity = activity();
            // The activity may be null when the host is detached; the dialog is then not shown.
            if (activity != null) {
                activity.showDialog(99, b);
            }
        }
    }
}
