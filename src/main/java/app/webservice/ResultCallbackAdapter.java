package app.webservice;

import utils.ResultCallback;

/** The outcome of a web service request goes to the callback as it is. */
public class ResultCallbackAdapter extends Features {

    public ResultCallbackAdapter(ResultCallback callback) {
        super(callback);
    }
}
