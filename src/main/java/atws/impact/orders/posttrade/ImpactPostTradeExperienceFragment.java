package atws.impact.orders.posttrade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.impact6.ImpactPostTradeExperienceSubscription;
import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import orders.OrderFields;
import text.StringUtils;

/**
 * After an order went out: its symbol and status as the order data comes in, or that the request failed. Its
 * subscription is the provider's (the bottom sheet or activity that hosts it); a button closes it.
 */
public class ImpactPostTradeExperienceFragment extends BaseFragment<ImpactPostTradeExperienceSubscription> {

    public ImpactPostTradeProvider m_provider;
    private TextView m_symbol;
    private TextView m_status;

    public static ImpactPostTradeExperienceFragment newInstance() {
        return new ImpactPostTradeExperienceFragment();
    }

    public void setProvider(ImpactPostTradeProvider provider) {
        m_provider = provider;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public ImpactPostTradeExperienceSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        if (m_provider == null) {
            throw new IllegalStateException("post-trade screen without a provider");
        }
        // the activity asks this fragment for its subscription (ImpactPostTradeExperienceActivity.getSubscription): made
        // here from the screen's arguments; a bottom sheet owns its own
        return m_provider instanceof ImpactPostTradeExperienceActivity
                ? new ImpactPostTradeExperienceSubscription(subscriptionKey, requireArguments())
                : (ImpactPostTradeExperienceSubscription) m_provider.getSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.impact_post_trade_experience_fragment, container, false);
        m_symbol = view.findViewById(R.id.symbol);
        m_status = view.findViewById(R.id.status);
        view.findViewById(R.id.done).setOnClickListener(v -> {
            if (m_provider != null) {
                m_provider.onDismiss();
            }
        });
        return view;
    }

    /** Shows the order's symbol and status. */
    public void updateOrderData() {
        ImpactPostTradeExperienceSubscription subscription = getSubscription();
        OrderFields order = subscription != null ? subscription.getOrderFields() : null;
        if (order != null && m_status != null) {
            m_symbol.setText(StringUtils.notNull(order.getSymbol()));
            m_status.setText(StringUtils.notNull(order.getStatus()));
        }
    }

    public void orderRequestFailed() {
        if (m_status != null) {
            m_status.setText(R.string.ORDER_REQUEST_FAILED);
        }
    }
}
