/*
 * Base for callbacks that wrap a ResultCallback and pass errors to it unchanged; subclasses supply
 * success handling.
 */
package cqe;

import utils.ResultCallback;

public abstract class BaseCallback {

    public final ResultCallback callback;

    public BaseCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void onError(String error) {
        callback.onError(error);
    }

}
