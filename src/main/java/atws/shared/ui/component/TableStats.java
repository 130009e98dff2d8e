package atws.shared.ui.component;

/**
 * Developer switch: count and time how table cells measure (off by default).
 */
public final class TableStats {
    public static boolean enabled = false;

    private TableStats() {
    }
}
