package utils;

import java.util.LinkedList;

/**
 * A named worker thread that runs posted tasks in order. Tasks run under writeLock; the queue is
 * guarded by queueLock. A task that throws is reported through reportUncaught and the worker goes
 * on with the next one.
 */
public abstract class LogWorker {

    private final String m_name;
    private final LinkedList<Runnable> m_queue = new LinkedList<>();
    private final Object m_queueLock = new Object();
    private final Object m_writeLock = new Object();
    private Thread m_thread;
    private boolean m_running;

    public LogWorker(String name) {
        m_name = name;
    }

    public Object queueLock() {
        return m_queueLock;
    }

    public Object writeLock() {
        return m_writeLock;
    }

    /** The lock that keeps out the worker's writes. */
    public Object getLock() {
        return m_writeLock;
    }

    public void startWorker() {
        synchronized (m_queueLock) {
            if (m_running) {
                return;
            }
            m_running = true;
            m_thread = new Thread(this::loop, m_name);
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    public void start() {
        startWorker();
    }

    /** "message (class name)" of a throwable, for log lines. */
    public static String describe(Throwable t) {
        return text.Log2.describe(t);
    }

    /** Stops the thread; tasks still queued stay until drainQueue runs them. */
    public void stopWorker() {
        synchronized (m_queueLock) {
            m_running = false;
            m_queueLock.notifyAll();
        }
    }

    public void enqueue(Runnable task) {
        synchronized (m_queueLock) {
            m_queue.addLast(task);
            m_queueLock.notifyAll();
        }
    }

    public void post(Runnable task) {
        enqueue(task);
    }

    /** Runs every queued task on the calling thread. */
    public void drainQueue() {
        while (true) {
            Runnable task;
            synchronized (m_queueLock) {
                task = m_queue.pollFirst();
            }
            if (task == null) {
                return;
            }
            runTask(task);
        }
    }

    /** Hands a failure of a task to the thread's default handler. */
    public void reportUncaught(Thread thread, Throwable crash) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(thread, crash);
        }
    }

    private void runTask(Runnable task) {
        synchronized (m_writeLock) {
            try {
                task.run();
            } catch (Throwable t) {
                reportUncaught(Thread.currentThread(), t);
            }
        }
    }

    private void loop() {
        while (true) {
            Runnable task;
            synchronized (m_queueLock) {
                while (m_running && m_queue.isEmpty()) {
                    try {
                        m_queueLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!m_running) {
                    return;
                }
                task = m_queue.pollFirst();
            }
            runTask(task);
        }
    }
}
