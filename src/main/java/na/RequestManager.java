package na;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.Logger2;
import utils.ResultCallback;

/**
 * Runs requests one at a time off the main thread; the callback gets the response bytes
 * (onSuccess) or the error text (onFailure).
 */
public class RequestManager {

    private static final RequestManager INSTANCE = new RequestManager();

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public void execute(final BaseRequest request, final ResultCallback callback) {
        m_executor.execute(() -> {
            byte[] result;
            try {
                result = request.send();
            } catch (Exception e) {
                Logger2.err(request + " failed: " + e);
                if (callback != null) {
                    callback.onFailure(String.valueOf(e.getMessage() != null ? e.getMessage() : e));
                }
                return;
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        });
    }
}
