package tasks;

/**
 * A task with a name for logs and traces.
 */
public abstract class NamedRunnable implements Runnable {

    public final String name;

    public NamedRunnable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
