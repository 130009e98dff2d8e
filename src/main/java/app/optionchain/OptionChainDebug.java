/*
 * Logs option chain timing: the time since the last reset, plus the reports from the adapter's
 * getView tracer and the cell create and update tracers.
 */
package app.optionchain;

import utils.Logger2;

public abstract class OptionChainDebug {
    public static long lastResetNanos = System.nanoTime();
    public static boolean enabled = false;

    public static String log(String message) {
        long durationNanos = System.nanoTime() - lastResetNanos;
        // Dividing nanoseconds by 1E06 gives milliseconds, so 2,500,000 ns prints as 2.5 ms.
        StringBuilder res = new StringBuilder(message + ": (" + ((float) durationNanos / 1E06F) + " ms) \n");
        res.append(" OptionChainTableAdapter.getView" + OptionChainTableAdapter.perfTracer.report() + "\n");
        res.append(" OptionChainViewHolder.create" + OptionChainCell.createTracer.report() + "\n");
        res.append(" OptionChainViewHolder.update" + OptionChainCell.updateTracer.report() + "\n");
        String resStr = res.toString();
        Logger2.debug(resStr);
        return resStr;
    }

    public static void logIfEnabled(String message) {
        // Builds no report while disabled; calling log directly always writes one.
        if (enabled) {
            log(message);
        }
    }

    public static void reset() {
        // Clears the tracers before taking the new start time.
        OptionChainTableAdapter.perfTracer.reset();
        OptionChainCell.createTracer.reset();
        OptionChainCell.updateTracer.reset();
        lastResetNanos = System.nanoTime();
    }
}
