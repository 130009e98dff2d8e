package cqe;

/**
 * The pending portal tasks the CQE service last reported.
 */
public class CqeState {
    public static final CqeState EMPTY = new CqeState(null, 0, null, null);

    public final String url;
    public final int count;
    public final String message;
    public final String button;

    public CqeState(String url, int count, String message, String button) {
        this.url = url;
        this.count = count;
        this.message = message;
        this.button = button;
    }

    public boolean hasPendingTasks() {
        return count > 0;
    }

    /** How many tasks wait. */
    public int getCount() {
        return count;
    }

    public boolean hasPending() {
        return hasPendingTasks();
    }

    /** Where the pending tasks are done: the SSO target, the url of the tasks. */
    public String getTarget() {
        return url;
    }

    /** The menu offers the pending tasks while there are some to open. */
    public boolean isEnabled() {
        return url != null && hasPendingTasks();
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getButton() {
        return button;
    }
}
