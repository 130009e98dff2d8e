package atws.shared.ui.component;

/**
 * The container of a table row's cells. Holds the flag that a partition rows animation sets while it runs (true)
 * and clears when it ends (false), so that row cell containers may skip work meanwhile.
 */
public class TableRowCellContainerLayout {

    public static volatile boolean platformAnimationSpeedOptimization;
}
