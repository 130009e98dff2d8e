package atws.shared.orders.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import control.Side;
import orderinfo.OrderInstrument;
import text.StringUtils;

/**
 * The order line of the preview sheet: the order's title (side, instrument, exchange) from the
 * header params, or for a swap the side and the symbol that is swapped.
 */
public class OrderPreviewDetailView extends TextView {

    public OrderPreviewDetailView(Context context) {
        super(context);
    }

    public OrderPreviewDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderPreviewDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bindOrder(OrderPreviewSubscription subscription) {
        OrderInstrument headerParams = subscription.headerParams();
        if (headerParams != null) {
            setText(headerParams.buildTitle(subscription.orderRules(), subscription.record(), getContext()));
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void bindSwapOrder(OrderPreviewSubscription subscription) {
        String symbol = subscription.symbol();
        setText(StringUtils.isEmpty(symbol) ? Side.fromChar(subscription.side()).displayName()
                : Side.fromChar(subscription.side()).displayName() + " " + symbol);
        setVisibility(VISIBLE);
    }
}
