package orders;

/**
 * Receives the position information of a contract in an account: the position (or cash) text, the
 * commissions of its orders and the account that they belong to, or why there is none.
 */
public interface PositionInfoListener {

    void onFail(String errMsg);

    void onData(String positionOrCash, String orderCommissions, String accountCode);
}
