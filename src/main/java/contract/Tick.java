package contract;

/** The direction of the last price change, which a price cell marks with a coloured dot. */
public enum Tick {
    NONE,
    UP,
    DOWN;

    /** The tick for a direction code: positive is up, negative is down, 0 is none. */
    public static Tick tickByDirection(int direction) {
        return direction > 0 ? UP : direction < 0 ? DOWN : NONE;
    }

    /** Whether the cell shows a dot for this tick. */
    public boolean decorate() {
        return this != NONE;
    }

    public boolean up() {
        return this == UP;
    }
}
