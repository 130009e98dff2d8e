package bridge;

/** The order entry screen part that is open now, kept for the screens that must forget it (a screen size change rebuilds the portfolio table). */
public class OrderEntryFragment {
    private static volatile Object s_current;

    /** The open order entry; null: none is open any more. */
    public static void setCurrent(Object current) {
        s_current = current;
    }
}
