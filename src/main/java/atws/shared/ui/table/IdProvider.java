/*
 * Adds an int identifier to MeasureSpecSource for implementers.
 */
package atws.shared.ui.table;

public interface IdProvider extends MeasureSpecSource {
	int getId();
}
