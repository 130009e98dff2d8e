package threads;

/**
 * A thread with a name that runs its task, or doRun in a subclass. It counts as running until it
 * is interrupted.
 */
public class NamedThread extends Thread {

    private final Runnable m_task;

    public NamedThread(String name) {
        this(null, name);
    }

    public NamedThread(Runnable task, String name) {
        super(name);
        m_task = task;
    }

    @Override
    public final void run() {
        doRun();
    }

    /** The thread's work: the task given at construction. */
    public void doRun() {
        if (m_task != null) {
            m_task.run();
        }
    }

    public boolean isRunning() {
        return !isInterrupted();
    }
}
