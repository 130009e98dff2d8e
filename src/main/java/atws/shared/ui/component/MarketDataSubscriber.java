package atws.shared.ui.component;

/**
 * Base of the value wheels of the editor dialogs, with the stepping rules of their up and down
 * buttons: a step goes to the next multiple of the step size.
 */
public abstract class MarketDataSubscriber implements ClientHandler {

    /**
     * Shows the current value again, e.g. once the dialog is on screen.
     */
    public abstract void refresh();

    /**
     * The next multiple of step above the value, e.g. 12 with step 5 gives 15, and 15 gives 20;
     * rounded to the tick.
     */
    public static double adjustUp(double value, double step, double tick) {
        double next = (Math.floor(value / step + 1e-9) + 1) * step;
        return roundToTick(next, tick);
    }

    /**
     * The multiple of step below the value, e.g. 12 with step 5 gives 10, and 10 gives 5; a whole
     * number (not fractional) does not go below one step.
     */
    public static double adjustDown(double value, double step, double tick, boolean fractional) {
        double previous = (Math.ceil(value / step - 1e-9) - 1) * step;
        if (!fractional && previous < step) {
            previous = step;
        }
        return roundToTick(Math.max(previous, 0), tick);
    }

    static double roundToTick(double value, double tick) {
        return tick > 0 ? Math.round(value / tick) * tick : value;
    }
}
