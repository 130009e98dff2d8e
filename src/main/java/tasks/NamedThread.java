package tasks;

/**
 * A named thread (threads.NamedThread) whose work is runTask.
 */
public abstract class NamedThread extends threads.NamedThread {

    public NamedThread(String name) {
        super(name);
    }

    public abstract void runTask();

    @Override
    public void doRun() {
        runTask();
    }
}
