package orders;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread that order screens hand their follow-up work to (for example the
 * subscribe step after a subscription handler completes), so that it runs in order and off the
 * caller's thread.
 */
public final class OrderExecutor implements Executor {

    public static final OrderExecutor instance = new OrderExecutor();

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "OrderExecutor");
        thread.setDaemon(true);
        return thread;
    });

    private OrderExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        m_executor.execute(command);
    }
}
