/*
 * Empty abstract base type for chart classes; it declares no members.
 */
package atws.shared.chart;

public abstract class ChartBase {
}
