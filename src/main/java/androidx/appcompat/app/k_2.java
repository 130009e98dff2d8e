package androidx.appcompat.app;

/**
 * The app's own argument check (not part of androidx): a() stops with a NullPointerException when
 * it is handed null.
 */
public final class k_2 {

    private k_2() {
    }

    public static void a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
