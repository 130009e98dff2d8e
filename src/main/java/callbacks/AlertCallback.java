package callbacks;

import java.util.Map;

/**
 * Receives the texts of a request by their keys.
 */
public interface AlertCallback {

    void onResult(Map map);
}
