package atws.shared.ui.component;

/**
 * Developer switch: time the repaint of table rows (off by default).
 */
public final class ProfilingFlags {
    public static boolean enabled = false;

    private ProfilingFlags() {
    }
}
