package rest;

import httptask.HttpTaskQueue;

import utils.ResultCallback;

/**
 * Runs the app's REST API requests: each task goes through the HTTP task queue, and its callback
 * gets the response bytes or the error text.
 */
public class RestApiAccess {

    private static final RestApiAccess INSTANCE = new RestApiAccess(HttpTaskQueue.getInstance());

    public final HttpTaskQueue queue;

    public RestApiAccess(HttpTaskQueue queue) {
        this.queue = queue;
    }

    public static RestApiAccess getInstance() {
        return INSTANCE;
    }

    public void execute(RestApiTask task, ResultCallback<byte[]> callback) {
        queue.enqueue(task, callback);
    }
}
