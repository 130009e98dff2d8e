package callbacks;

import java.util.List;

/**
 * Receives the spreads of a future.
 */
public interface FutureSpreadListener {

    void onSpreads(List spreads);

    void onError(String error);
}
