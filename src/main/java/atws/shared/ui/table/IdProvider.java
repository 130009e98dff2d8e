package atws.shared.ui.table;

public interface IdProvider {
	/**
	 * Supplies an integer identifier.
	 */
	int getId();
}
