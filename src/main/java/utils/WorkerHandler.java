package utils;

/**
 * A worker that takes tasks, seen from the code that hands them in.
 */
public interface WorkerHandler extends WorkerThreadInfo {

    void addTask(Runnable task);
}
