package foreground;

/** What the foreground tracker needs from the platform: whether to track, and the thread to work on. */
public interface ForegroundListener {
    boolean isAvailable();

    boolean isEnabled();

    /** Runs the task on the platform thread. */
    void execute(Runnable runnable);
}
