/*
 * Declares an empty abstract type with no fields or methods.
 */
package atws.shared.chart;

public abstract class ChartConfig {
}
