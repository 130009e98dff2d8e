package app.jaltavio.table;

import java.util.List;

/**
 * A row of the orders list drawn as one line of facts on a tinted background
 * (atws.shared.ui.table.RowDescriptor); rows of the same group share the tint.
 */
public interface TableRow {

    List<String> getFacts();

    String getGroupId();
}
