package atws.shared.fyi;

import java.util.List;

import atws.shared.app.BaseClient;
import fyi.ActiveConfigListener;
import fyi.FyiDataService;
import utils.Logger2;

/**
 * Loads the extended (HTML) text of a notification and shows it once it is there; the row keeps the loaded texts.
 * Subclasses do something else with the loaded texts (onLoaded).
 */
public class FyiLoadTask {

    protected final String m_fyiId;
    protected final FyiSubscriptionBase m_subscription;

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
                onLoaded((String) items.get(0), (String) items.get(1));
            }

            @Override
            public void onError(String error) {
                Logger2.logInfo("FYI " + loadedText() + " of " + m_fyiId + " not loaded: " + error);
            }
        });
    }

    /** What is loaded, for the log. */
    protected String loadedText() {
        return "text";
    }

    /** The reply came (off the UI thread): shows the extended text, when there is one, in the row. */
    protected void onLoaded(final String disclaimer, final String html) {
        if (html == null || html.isEmpty()) {
            return;
        }
        m_subscription.runOnUiThread(() -> {
            if (keepTexts(adapter(), disclaimer, html)) {
                m_subscription.showExtendedHtml(m_fyiId);
            }
        });
    }

    protected BaseFyiTableModelAdapter adapter() {
        return (BaseFyiTableModelAdapter) m_subscription.getTableModel().getAdapter();
    }

    /** The row of the notification keeps the loaded texts; false when the row is not there. */
    protected boolean keepTexts(BaseFyiTableModelAdapter adapter, String disclaimer, String html) {
        FyiTableRow row = adapter != null ? adapter.findRowById(m_fyiId) : null;
        if (row == null) {
            return false;
        }
        row.getData().setDisclaimer(disclaimer);
        row.getData().setExtendedHtml(html);
        return true;
    }
}
