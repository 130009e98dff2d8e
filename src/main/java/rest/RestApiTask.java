package rest;

import httptask.HttpTask;

import java.util.Map;

/**
 * A request of the REST API, run by its access: the address, the body (data) and method (GET
 * when none) and its headers. Subclasses name it for the log.
 */
public abstract class RestApiTask extends HttpTask {

    public final RestApiAccess requester;

    public RestApiTask(RestApiAccess requester, String url, String data, String method, Map<String, String> headers) {
        super(requester.queue, url, data, method, headers, null, null);
        this.requester = requester;
    }

    public abstract String taskName();

    @Override
    public String getTaskName() {
        return taskName();
    }
}
