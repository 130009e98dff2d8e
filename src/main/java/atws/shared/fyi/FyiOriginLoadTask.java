package atws.shared.fyi;

import java.util.List;

import atws.shared.app.BaseClient;
import fyi.ActiveConfigListener;
import fyi.FyiDataService;
import utils.Logger2;

/**
 * Loads the disclaimer of a notification that a row asked for (from where: the origin) and hands it to the
 * subscription, which shows it; the row keeps the loaded texts.
 */
public class FyiOriginLoadTask {

    private final BaseFyiTableModelAdapter.Origin m_origin;
    private final String m_fyiId;
    private final FyiSubscriptionBase m_subscription;

    public FyiOriginLoadTask(BaseFyiTableModelAdapter.Origin origin, String fyiId, FyiSubscriptionBase subscription) {
        m_origin = origin;
        m_fyiId = fyiId;
        m_subscription = subscription;
    }

    public void execute() {
        FyiDataService dataService = BaseClient.getInstance().getFyiHandler();
        if (dataService == null) {
            return;
        }
        dataService.requestDetails(m_fyiId, new ActiveConfigListener() {
            @Override
            public void onResult(int requestId, List items) {
                final String disclaimer = (String) items.get(0);
                m_subscription.runOnUiThread(() -> {
                    BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    FyiTableRow row = adapter.findRowById(m_fyiId);
                    if (row != null) {
                        row.getData().setDisclaimer(disclaimer);
                        row.getData().setExtendedHtml((String) items.get(1));
                    }
                    m_subscription.loadDisclaimer(adapter, disclaimer, m_origin, m_fyiId);
                });
            }

            @Override
            public void onError(String error) {
                Logger2.logInfo("FYI disclaimer of " + m_fyiId + " not loaded: " + error);
            }
        });
    }
}
