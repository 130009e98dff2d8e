package atws.shared.ui.component;

/**
 * Developer switch: time how table adapters post row updates (off by default).
 */
public final class PerformanceMonitor {
    public static boolean enabled = false;

    private PerformanceMonitor() {
    }
}
