package app.webservice;

import utils.ResultCallback;

/** The outcome of a search service request goes to the search's callback. */
public class ServiceCallbackAdapter extends Features {

    public ServiceCallbackAdapter(ResultCallback callback) {
        super(callback);
    }
}
