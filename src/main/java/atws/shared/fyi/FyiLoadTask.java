package atws.shared.fyi;

import java.util.List;

import atws.shared.app.BaseClient;
import fyi.ActiveConfigListener;
import fyi.FyiDataService;
import utils.Logger2;

/**
 * Loads the extended (HTML) text of a notification and shows it once it is there; the row keeps the loaded texts.
 */
public class FyiLoadTask {

    private final String m_fyiId;
    private final FyiSubscriptionBase m_subscription;

    public FyiLoadTask(String fyiId, FyiSubscriptionBase subscription) {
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
                final String html = (String) items.get(1);
                if (html == null || html.isEmpty()) {
                    return;
                }
                m_subscription.runOnUiThread(() -> {
                    BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getAdapter();
                    FyiTableRow row = adapter != null ? adapter.findRowById(m_fyiId) : null;
                    if (row != null) {
                        row.getData().setDisclaimer((String) items.get(0));
                        row.getData().setExtendedHtml(html);
                        m_subscription.showExtendedHtml(m_fyiId);
                    }
                });
            }

            @Override
            public void onError(String error) {
                Logger2.logInfo("FYI text of " + m_fyiId + " not loaded: " + error);
            }
        });
    }
}
