/*
 * Thread that sleeps initialDelay ms and then runs task once when period is 0, or repeatedly with
 * period ms between the end of one run and the start of the next. Exceptions thrown by task are
 * logged and the loop goes on. cancel interrupts the thread, and the interrupt stops it at its
 * next sleep.
 */
package utils;

import threads.NamedThread;

/**
 * Timer like class. NO! IT IS THREAD!
 */
public class RepeatingTimer extends NamedThread {

    public final Runnable task;
    public final long initialDelay;
    public final long period;


    public RepeatingTimer(String name, long initialDelay, long period, Runnable task) {
        super(name);
        this.initialDelay = initialDelay;
        this.period = period;
        this.task = task;
    }

    public static RepeatingTimer startDelayed(String name, long delay, Runnable task) {
        RepeatingTimer ret = new RepeatingTimer(name, delay, 0, task);
        ret.start();
        return ret;
    }

    /** Makes this thread run repeated task */
    public static RepeatingTimer startRepeating(String name, long initialDelay, long period, Runnable task) {
        RepeatingTimer ret = new RepeatingTimer(name, initialDelay, period, task);
        ret.start();
        return ret;
    }

    @Override
    public void doRun() {
        // Runs once: a normal wake breaks out, and an interrupt during the initial delay returns
        // before task ever runs.
        while (true) {
            try {
                Thread.sleep(initialDelay);
                break;
            } catch (InterruptedException e) {
                if (Logger2.isLogEnabled()) {
                    Logger2.log(StringUtils.concat("Timer ", getName(), " interrupted"));
                }
                return;
            }
        }

        // Continues only while NamedThread's isRunning() holds; isAlive() is always true inside
        // the thread itself.
        while (isAlive() && isRunning()) {
            try {
                task.run();
            } catch (Throwable t) {
                Logger2.logError(StringUtils.concat("Error execution timer ", getName(), " task: ", LogManager.formatThrowable(t)), t);
            }
            if (period == 0) {
                break;
            }

            try {
                // An interrupt that arrives while task runs leaves the interrupt flag set, so this
                // sleep throws at once and the loop ends.
                Thread.sleep(period);
            } catch (InterruptedException e) {
                if (Logger2.isLogEnabled()) {
                    Logger2.log(StringUtils.concat("Timer ", getName(), " interrupted"));
                }
                break;
            }
        }
    }

    public void cancel() {
        if (isAlive()) {
            interrupt();
        }
    }
}
