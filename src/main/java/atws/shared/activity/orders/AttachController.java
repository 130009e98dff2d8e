/*
 * Decides whether the attached-order row can be offered for the current order, then locks or
 * unlocks the row from that answer. applyValue takes the order and runs isAttachSupported. It
 * stores the result in m_available and then calls onUpdate, which locks the row only when it is
 * attached and not read-only. Support is a bit mask of the nested AttachOrderType flags. A
 * municipal bond, a missing rules response or custom increments rule it out. A template order
 * takes its mask from the order merged with the static m_dynamicSupportMask; otherwise LIMIT and
 * STOP rules set the profit-taker and stop-loss bits.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import app.contracts.SecType;

import orders.OrderFields;
import orders.OrderRule;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

/**
 * View & behavior controller for attached order (profit taker / stop loss) rows.
 */
public abstract class AttachController extends atws.shared.activity.orders.ViewAttachController {

    public boolean m_available;

    /**
     * Static, so one mask serves every controller; its bits are the nested AttachOrderType flags,
     * and it is merged into template orders in isAttachSupported.
     */
    public static int m_dynamicSupportMask = 0;

    public final OrderDropDownParamItem m_paramModel;

    public AttachController(View container, Activity activity, final OrderDropDownParamItem paramModel) {
        this(container, activity, OrderFieldBase.ValueListener.NO_OP, paramModel);
    }

    public AttachController(View container, Activity activity, OrderFieldBase.ValueListener valueListener, final OrderDropDownParamItem paramModel) {
        super(container, activity, valueListener);
        m_paramModel = paramModel;
    }

    public static boolean isOrderTypeSupported(AttachOrderType orderType) {
        final int mask = m_dynamicSupportMask;
        return orderType.isSupported(mask);
    }

    /**
     * @param value current value.
     */
    @Override
    public void applyValue(Object value) {
        m_available = isAttachSupported((OrderFields) value);
        onUpdate();
    }

    public boolean isAttached() {
        return m_available;
    }

    /** Whether an attached order can be added: the same as isAttached(). */
    public boolean isAttachEnabled() {
        return isAttached();
    }

    /** The order rules of the order type row. */
    public OrderRulesResponse getOrderRulesResponse() {
        return m_paramModel.getOrderRules2();
    }

    /** Whether the order comes from a template (see getOrderTemplate). */
    public boolean hasOrderTemplate() {
        return getOrderTemplate();
    }

    /**
     * Any positive mask counts: 0x1, 0x2 or 0x3 give true, while 0 gives false.
     */
    public boolean hasAnyFlag(int type) {
        return type > 0;
    }

    public final boolean isAttachSupported(final OrderFields currentOrder) {

        if (SecType.isMunicipalBond(m_paramModel.getSecType())) {
            return false;
        }

        final OrderRulesResponse rulesResponse = getOrderRulesResponse();
        if (rulesResponse == null) {
            return false;
        }

        if (rulesResponse.hasCustomIncrements()) {
            return false;
        }

        int supportedOrderTypes = 0;
        if (hasOrderTemplate()) {
            Integer retryCount = currentOrder.getRetryCount();
            if (retryCount == null) {
                retryCount = m_dynamicSupportMask;
            } else {
                // Template path: an order value of 0x1 merged with a static mask of 0x2 gives 0x3;
                // a null value takes the static mask alone.
                retryCount |= m_dynamicSupportMask;
            }
            supportedOrderTypes = retryCount;
        } else {
            for (OrderRule r : rulesResponse.getOrderTypes(true)) {
                if (r.getToken() == OrderTypeToken.LIMIT) {
                    supportedOrderTypes |= AttachOrderType.PROFIT_TAKER.m_flag;
                } else if (r.getToken() == OrderTypeToken.STOP) {
                    supportedOrderTypes |= AttachOrderType.STOP_LOSS.m_flag;
                }
            }
        }

        return hasAnyFlag(supportedOrderTypes);
    }

    /**
     * View update hook.
     */
    @Override
    public void onUpdate() {
        setLocked(isAttached() && !isReadOnly());
    }

    public enum AttachOrderType {
        PROFIT_TAKER(0x1),
        STOP_LOSS(0x2);

        public final int m_flag;

        private AttachOrderType(int flag) {
            m_flag = flag;
        }

        /**
         * Example: mask 0x3 & STOP_LOSS 0x2 is 2, so true; mask 0x1 & 0x2 is 0, so false.
         */
        public boolean isSupported(int mask) {
            return (mask & m_flag) > 0;
        }
    }

}
