package cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread on which all cloud storage transfers run, one after another.
 */
public class CloudWorkerThread {
    private static final CloudWorkerThread INSTANCE = new CloudWorkerThread();

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CloudWorkerThread");
        thread.setDaemon(true);
        return thread;
    });

    public static CloudWorkerThread getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        m_executor.execute(task);
    }
}
