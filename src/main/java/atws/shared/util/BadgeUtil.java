package atws.shared.util;

/**
 * The count of unread notifications that the app shows as its badge (set from the FYI push messages); zero clears it.
 */
public final class BadgeUtil {
    private static volatile int s_count;

    private BadgeUtil() {
    }

    public static void setCount(int count) {
        s_count = Math.max(0, count);
    }

    public static int getCount() {
        return s_count;
    }

    public static void clear() {
        s_count = 0;
    }
}
