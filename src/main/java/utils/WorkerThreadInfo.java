package utils;

/**
 * Tells whether code runs on a worker's thread.
 */
public interface WorkerThreadInfo {

    boolean isCurrentThread();
}
