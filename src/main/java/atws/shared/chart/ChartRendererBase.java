/*
 * An abstract class with no members, so it adds no state or behaviour of its own.
 */
package atws.shared.chart;

public abstract class ChartRendererBase {
}
