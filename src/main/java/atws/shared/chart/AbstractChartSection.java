/*
 * Declares an empty abstract class with no members, so subclasses inherit nothing from it.
 */
package atws.shared.chart;

abstract public class AbstractChartSection {

}
