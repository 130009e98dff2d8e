package flags;

/**
 * Hears the answer to an order's preview request (ChartPriceSelectSubscription): the preview, or why
 * there is none.
 */
public interface OrderPreviewListener {

    void onOrderPreviewData(OrderPreviewRequest.OrdersPreview preview);

    void onError(String error);
}
