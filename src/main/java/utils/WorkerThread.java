/*
 * Runs tasks given to addTask one at a time, in queue order, on a daemon thread that startThread
 * creates; tasks added before that wait in the queue. A throwing task is passed to onException and
 * the loop goes on. stopThread interrupts and clears m_thread, which ends the loop either in a
 * blocked take or right after the running task. dispose empties the queue but leaves the thread
 * running.
 */
package utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A named background thread that runs queued tasks in order. A task that throws goes to
 * onException and the worker goes on.
 */
public abstract class WorkerThread implements WorkerHandler {

    private static volatile WorkerThread s_current;

    private final String m_name;
    private final LinkedBlockingQueue<Runnable> m_tasks = new LinkedBlockingQueue<>();
    private volatile Thread m_thread;

    public WorkerThread(String name) {
        m_name = name;
    }

    /** The worker started last. */
    public static WorkerHandler handler() {
        return s_current;
    }

    public abstract void onException(Thread thread, Throwable ex);

    public synchronized void startThread() {
        if (m_thread != null) {
            return;
        }
        m_thread = new Thread(this::loop, m_name);
        m_thread.setDaemon(true);
        m_thread.start();
        s_current = this;
    }

    public synchronized void stopThread() {
        if (m_thread != null) {
            m_thread.interrupt();
            m_thread = null;
        }
        if (s_current == this) {
            s_current = null;
        }
    }

    /** Drops the tasks not yet run. */
    public void dispose() {
        m_tasks.clear();
    }

    @Override
    public void addTask(Runnable task) {
        m_tasks.add(task);
    }

    @Override
    public boolean isCurrentThread() {
        return Thread.currentThread() == m_thread;
    }

    private void loop() {
        Thread self = Thread.currentThread();
        // Compares with the field rather than a flag, so either a stop or a later restart with a
        // new thread ends this loop.
        while (m_thread == self) {
            Runnable task;
            try {
                task = m_tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (Throwable t) {
                onException(self, t);
            }
        }
    }
}
