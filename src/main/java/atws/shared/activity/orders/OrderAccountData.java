package atws.shared.activity.orders;

import java.io.Serializable;

/**
 * The account, currency and contract of an order, handed to the screen that places a further order of its group.
 */
public class OrderAccountData implements Serializable {
    public final String accountId;
    public final String currency;
    public final Long conid;

    public OrderAccountData(String accountId, String currency, Long conid) {
        this.accountId = accountId;
        this.currency = currency;
        this.conid = conid;
    }

    @Override
    public String toString() {
        return "OrderAccountData[" + accountId + "," + currency + "," + conid + "]";
    }
}
