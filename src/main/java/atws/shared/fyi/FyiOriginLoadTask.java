package atws.shared.fyi;

/**
 * Loads the disclaimer of a notification that a row asked for (from where: the origin) and hands it to the
 * subscription, which shows it; the row keeps the loaded texts.
 */
public class FyiOriginLoadTask extends FyiLoadTask {

    private final BaseFyiTableModelAdapter.Origin m_origin;

    public FyiOriginLoadTask(BaseFyiTableModelAdapter.Origin origin, String fyiId, FyiSubscriptionBase subscription) {
        super(fyiId, subscription);
        m_origin = origin;
    }

    @Override
    protected String loadedText() {
        return "disclaimer";
    }

    @Override
    protected void onLoaded(final String disclaimer, final String html) {
        m_subscription.runOnUiThread(() -> {
            BaseFyiTableModelAdapter adapter = adapter();
            if (adapter == null) {
                return;
            }
            keepTexts(adapter, disclaimer, html);
            m_subscription.loadDisclaimer(adapter, disclaimer, m_origin, m_fyiId);
        });
    }
}
