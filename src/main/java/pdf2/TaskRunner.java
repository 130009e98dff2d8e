package pdf2;

/**
 * The session's runner of probability-lab queries. It exists from its first use (instance()); the
 * login starts it once a user is in, and it is suspended while no login data is held.
 */
public class TaskRunner {
    private static TaskRunner s_instance;

    private boolean m_started;
    private boolean m_suspended;

    /** The runner, or null while none was created. */
    public static synchronized TaskRunner getInstance() {
        return s_instance;
    }

    /** The runner, created on first use. */
    public static synchronized TaskRunner instance() {
        if (s_instance == null) {
            s_instance = new TaskRunner();
        }
        return s_instance;
    }

    /** Starts the runner for the logged-in session; a suspended runner resumes. */
    public synchronized void start() {
        m_started = true;
        m_suspended = false;
    }

    public synchronized void setSuspended(boolean suspended) {
        m_suspended = suspended;
    }
}
