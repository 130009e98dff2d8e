/*
 * Holds one application-wide background worker in a static field. init creates and starts it once,
 * post and execute queue tasks onto it, and shutdown stops it, disposes it and clears it. A task
 * posted before init or after shutdown is dropped with no error.
 */
package atws.shared.app;

import utils.Logger2;
import utils.WorkerThread;

public class AppWorkerThread extends WorkerThread {

    public static AppWorkerThread instance;

    @Override
    public void onException(Thread th, Throwable ex) {
        // Once CrashHandler has been constructed it is the default handler, so task exceptions
        // reach its crash handling and restart logic.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(th, ex);
    }

    public static void post(Runnable r) {
        final WorkerThread wt = getInstance();
        if (wt != null) {
            wt.addTask(r);
        }
    }

    public static void shutdown() {
        if (instance != null) {
            instance.stopWorker();
            instance.dispose();
            // Clearing the field lets a later init create a new worker instead of warning that one
            // already exists.
            instance = null;
        }
    }

    public AppWorkerThread() {
        super(" WorkerThread");
    }

    public static void init() {
        final AppWorkerThread currentInstance = getInstance();

        if (currentInstance != null) {
            Logger2.warning("Worker sub-system is already initialized!");
            return;
        }

        instance = new AppWorkerThread();
        instance.startThread();
    }

    public static AppWorkerThread instance() {
        return getInstance();
    }

    public static AppWorkerThread getInstance() {
        return instance;
    }

    public void execute(Runnable r) {
        addTask(r);
    }

    public void stopWorker() {
        stopThread();
    }
}
