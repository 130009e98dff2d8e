package orders;

import java.util.List;

/** Hears a list of orders or alerts of an account: the keys of those that changed (all of them in a snapshot), or a failed request. */
public interface IOrderListener {
    void requestFailed(String message);

    void ordersChanged(List orderKeys, boolean isSnapshot);
}
