/*
 * Callback for HTTP responses: onResult receives the response text, and by default a callback is
 * never cancelled and readBody returns null.
 */
package cqe;

import java.io.IOException;
import java.io.InputStream;

import utils.ResultCallback;

public interface HttpCallback extends ResultCallback {

    boolean onResult(String response);

    default boolean isCancelled() {
        return false;
    }

    /**
     * @return null unless overridden.
     */
    default String readBody(InputStream is) throws IOException {
        return null;
    }
}
